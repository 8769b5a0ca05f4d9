// Stand-in for the host (AE2 API), written for this project: only the members the add-on calls.
package appeng.crafting.pattern;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import java.util.List;
import java.util.Objects;
import net.minecraft.world.level.Level;

public class AEProcessingPattern implements IPatternDetails {
    private final AEItemKey definition;
    private final IInput[] inputs;
    private final List<GenericStack> outputs;

    /**
     * Builds the pattern from plain stack lists and throws on null or non-positive stacks; AE2
     * decodes it from the encoded pattern item instead.
     */
    public AEProcessingPattern(AEItemKey definition, List<GenericStack> inputs, List<GenericStack> outputs) {
        this.definition = Objects.requireNonNull(definition, "definition");
        if (outputs.isEmpty()) {
            throw new IllegalArgumentException("a processing pattern needs at least one output");
        }
        for (GenericStack output : outputs) {
            check(output, "output");
        }
        // Each input stays its own entry, in the given order, even when keys repeat; AE2 merges
        // equal inputs into one.
        this.inputs = new IInput[inputs.size()];
        for (int i = 0; i < inputs.size(); i++) {
            GenericStack input = inputs.get(i);
            check(input, "input");
            this.inputs[i] = new Input(input.what(), input.amount());
        }
        this.outputs = List.copyOf(outputs);
    }

    private static void check(GenericStack stack, String role) {
        if (stack == null || stack.what() == null) {
            throw new IllegalArgumentException(role + " must not be null");
        }
        if (stack.amount() <= 0) {
            throw new IllegalArgumentException(role + " amount must be positive: " + stack);
        }
    }

    @Override
    public AEItemKey getDefinition() {
        return definition;
    }

    @Override
    public IInput[] getInputs() {
        return inputs.clone();
    }

    @Override
    public List<GenericStack> getOutputs() {
        return outputs;
    }

    public static class Input implements IInput {
        private final AEKey what;
        private final long multiplier;

        private Input(AEKey what, long multiplier) {
            this.what = what;
            this.multiplier = multiplier;
        }

        @Override
        public GenericStack[] getPossibleInputs() {
            return new GenericStack[] { new GenericStack(what, 1) };
        }

        @Override
        public long getMultiplier() {
            return multiplier;
        }

        @Override
        public boolean isValid(AEKey input, Level level) {
            return what.equals(input);
        }

        @Override
        public AEKey getRemainingKey(AEKey template) {
            return null;
        }
    }
}
