/*
 * Checks the finite-use law that PatternCompiler.DetachedInput derives by following an input key's
 * remainders. A key that wears through a family of damaged keys gets a law: a count of uses, and
 * the key left after a given number of them. A key whose remainder is itself, or leaves the family
 * at once, gets no law. Each input here is built from a remainder function alone, and its other
 * members return fixed values, do nothing or throw.
 */
package com.jalbeno.addon.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.math.BigInteger;
import java.util.Collection;
import java.util.function.UnaryOperator;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The finite-use law that an input derives from its own remainders. */
class PatternCompilerTest {
    private final Item hammer = new Item("test:hammer", null, 3);
    private final AEItemKey other = AEItemKey.of(new Item("test:scrap"));

    /**
     * Builds the key of one hammer at the given damage; the assertions compare these keys by
     * equality with what the law returns.
     */
    private AEItemKey hammer(int damage) {
        return AEItemKey.of(new ItemStack(hammer, 1, damage));
    }

    /** An input whose remainder of each key is given. */
    private static PatternCompiler.DetachedInput input(UnaryOperator<AEKey> remainder) {
        // Only getRemainingKey depends on the argument, so the law under test rests on the
        // remainder function and nothing else.
        return new PatternCompiler.DetachedInput() {
            public GenericStack[] getPossibleInputs() { throw new UnsupportedOperationException(); }
            public long getMultiplier() { return 1; }
            public boolean isValid(AEKey key, Level level) { return true; }
            public AEKey getRemainingKey(AEKey key) { return remainder.apply(key); }
            public BigInteger exactMultiplier() { return BigInteger.ONE; }
            public AEKey craftedKey() { throw new UnsupportedOperationException(); }
            public boolean emittable() { return false; }
            public AEKey exactKey() { return null; }
            public boolean mayReturnItems() { return true; }
            public AEKey[] returnFamilyUpperBound() { return null; }
            public boolean mayConsumeOutput(AEKey key) { return false; }
            public boolean isCandidatePrepared(AEKey key) { return true; }
            public void prepareCandidates(Collection<AEKey> keys) { }
        };
    }

    @Test
    void wornItemLawFollowsRemaindersUntilTheyLeaveTheFamily() {
        // Trace from hammer(0): damage 1 gives hammer(1), damage 2 gives hammer(2), and damage 3
        // is not below 3, so it gives other. That makes three calls before leaving the family:
        // uses is 3, after(1) is hammer(1), after(3) is other, and after(4) asks past the uses and
        // throws.
        var input = input(key -> {
            int damage = ((AEItemKey) key).getDamage() + 1;
            return damage < 3 ? hammer(damage) : other;
        });
        var law = input.finiteUse(hammer(0));

        assertEquals(BigInteger.valueOf(3), law.uses());
        assertEquals(hammer(1), law.after(BigInteger.ONE));
        assertEquals(other, law.after(BigInteger.valueOf(3)));
        assertThrows(IllegalArgumentException.class, () -> law.after(BigInteger.valueOf(4)));
        // A key with one use left serves no run of calls.
        assertNull(input.finiteUse(hammer(2)));
    }

    @Test
    void noLawForItemsThatNeverWearOrDoNotWear() {
        // The identity remainder never wears, and a remainder of other leaves the family after a
        // single call, so neither case yields a law.
        assertNull(input(key -> key).finiteUse(hammer(0)));
        assertNull(input(key -> other).finiteUse(hammer(0)));
    }
}
