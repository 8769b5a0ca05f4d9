/*
 * Models crafting patterns over key families (type plus primary key) and searches for rational
 * prices proving the requested root amount cannot be made from the given leaves. Each pattern
 * becomes a Rule whose inputs cost the cheapest of their choices and whose outputs are valued at
 * family prices. For each seed set of producer-less families, starting prices are assigned by
 * scale, families derivable from the seed repeatedly have their prices raised to the cheapest rule
 * cost per output unit, and verify checks the prices after every round. Any pattern shape the
 * model cannot represent makes proves return false, as does exhausting every seed.
 */
package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Searches for non-negative prices per key family under which no pattern gains value and the available
 * stock is worth less than the requested amount of the root.
 */
final class VmSupplyPotential {
    /**
     * The checkpoint runs inside the long loops of the search; anything it throws ends proves
     * without a result.
     */
    private VmSupplyPotential(Runnable checkpoint) {
        this.checkpoint = checkpoint;
    }

    /**
     * Keys sharing type and primary key share one price.
     */
    private record Family(Object type, Object primary) {
        static Family of(AEKey key) {
            return new Family(key.getType(), key.getPrimaryKey());
        }
    }

    private record Price(BigInteger n, BigInteger d) implements Comparable<Price> {
        static final Price ZERO = new Price(BigInteger.ZERO, BigInteger.ONE);
        /**
         * Canonical form: zero becomes 0/1 and other values are reduced by their gcd unless d is
         * already 1, so equal prices have equal fields.
         */
        Price { if (n.signum() < 0 || d.signum() <= 0) throw new IllegalArgumentException(); if (n.signum() == 0) d = BigInteger.ONE; else if (!d.equals(BigInteger.ONE)) { var g = n.gcd(d); n = n.divide(g); d = d.divide(g); } }
        /**
         * Example: 1/4 + 1/6 has g = 2 and scales 3 and 2, giving (3 + 2)/12 = 5/12.
         */
        Price add(Price b) { if (n.signum() == 0) return b; if (b.n.signum() == 0) return this; if (d.equals(b.d)) return new Price(n.add(b.n), d); var g = d.gcd(b.d); var aScale = b.d.divide(g); var bScale = d.divide(g); return new Price(n.multiply(aScale).add(b.n.multiply(bScale)), d.multiply(aScale)); }
        Price times(BigInteger q) { return q.signum() == 0 || n.signum() == 0 ? ZERO : new Price(n.multiply(q), d); }
        Price over(BigInteger q) { return n.signum() == 0 ? ZERO : new Price(n, d.multiply(q)); }
        /**
         * Cross-multiplying keeps order because both denominators are positive.
         */
        public int compareTo(Price b) { return d.equals(b.d) ? n.compareTo(b.n) : n.multiply(b.d).compareTo(b.n.multiply(d)); }
    }

    private record Term(int family, BigInteger amount) {
    }
    /**
     * Costs multiplier times the cheapest price times amount over its choices.
     */
    private record Input(List<Term> choices, BigInteger multiplier) {
    }
    private record Rule(List<Input> inputs, List<Term> outputs) {
    }
    private static final BigInteger ZERO = BigInteger.ZERO;
    private static final BigInteger ONE = BigInteger.ONE;

    private final Map<Family, Integer> indexes = new HashMap<>();
    private final List<Rule> rules = new ArrayList<>();
    private final List<List<Rule>> producers = new ArrayList<>();
    /**
     * Families some input may hand back; they are never atoms, their prices are never raised, and
     * verify requires them to stay zero.
     */
    private final Set<Integer> returned = new HashSet<>();
    private final Runnable checkpoint;

    /**
     * Indexes are handed out in first-seen order and producers grows in step, so producers.get(i)
     * exists for every index.
     */
    private int index(AEKey key) {
        var family = Family.of(key);
        var value = indexes.get(family);
        if (value != null) return value;
        int next = indexes.size();
        indexes.put(family, next);
        producers.add(new ArrayList<>());
        return next;
    }

    /** Returns true when a price certificate shows the stock cannot supply the requested root amount. */
    static boolean proves(Map<AEKey, List<IPatternDetails>> patterns, Map<AEKey, BigInteger> leaves,
                          AEKey rootKey, BigInteger requested, Map<IPatternDetails, BigInteger> expansion,
                          Map<AEKey, BigInteger> equilibrium, Runnable checkpoint) {
        var model = new VmSupplyPotential(checkpoint);
        var seen = Collections.newSetFromMap(new IdentityHashMap<IPatternDetails, Boolean>());
        // A pattern listed under several keys is modelled once, by identity.
        for (var queue : patterns.values()) for (var pattern : queue) {
            checkpoint.run();
            if (!seen.add(pattern)) continue;
            var inputs = new ArrayList<Input>();
            for (var slot : pattern.getInputs()) {
                if (!(slot instanceof PatternCompiler.DetachedInput input)) return false;
                // Such an input adds no cost; instead every key of its family upper bound is
                // marked returned, and a null bound or key gives up.
                if (input.mayReturnItems()) {
                    var family = input.returnFamilyUpperBound();
                    if (family == null) return false;
                    for (var key : family) {
                        if (key == null) return false;
                        model.returned.add(model.index(key));
                    }
                    continue;
                } else if (!input.emittable()) {
                    var choices = new ArrayList<Term>();
                    var actual = slot.getPossibleInputs();
                    if (actual.length == 0) return false;
                    for (var option : actual) {
                        if (option.amount() <= 0) return false;
                        choices.add(new Term(model.index(option.what()), BigInteger.valueOf(option.amount())));
                    }
                    var crafted = input.craftedKey();
                    if (crafted == null) return false;
                    // The crafted key is an extra choice, priced at the first template's amount.
                    choices.add(new Term(model.index(crafted), BigInteger.valueOf(actual[0].amount())));
                    var multiplier = PatternCompiler.inputMultiplier(slot);
                    if (multiplier.signum() <= 0) return false;
                    inputs.add(new Input(List.copyOf(choices), multiplier));
                }
            }
            var outputs = new ArrayList<Term>();
            for (var output : pattern.getOutputs()) {
                var quantity = PatternCompiler.outputAmount(pattern, output);
                if (quantity.signum() <= 0) return false;
                outputs.add(new Term(model.index(output.what()), quantity));
            }
            var rule = new Rule(List.copyOf(inputs), List.copyOf(outputs));
            model.rules.add(rule);
            for (var output : outputs) model.producers.get(output.family).add(rule);
        }
        var supply = new HashMap<Integer, BigInteger>();
        leaves.forEach((key, value) -> {
            // Only positive amounts count as supply.
            if (value.signum() > 0) supply.merge(model.index(key), value, BigInteger::add);
        });
        int root = model.index(rootKey);
        // Demand only sizes starting prices: the root request plus, for each expanded pattern
        // times its run count, the first option of every input slot and every output.
        var demand = new HashMap<Integer, BigInteger>(); demand.put(root, requested);
        for (var run : expansion.entrySet()) {
            for (var slot : run.getKey().getInputs()) {
                var option = slot.getPossibleInputs()[0];
                var amount = PatternCompiler.inputMultiplier(slot).multiply(BigInteger.valueOf(option.amount())).multiply(run.getValue());
                demand.merge(model.index(option.what()), amount, BigInteger::add);
            }
            for (var output : run.getKey().getOutputs()) demand.merge(model.index(output.what()), PatternCompiler.outputAmount(run.getKey(), output).multiply(run.getValue()), BigInteger::add);
        }
        var targets = new LinkedHashSet<Integer>();
        // Sorted by string form so seed order does not depend on map iteration.
        equilibrium.entrySet().stream().sorted(Comparator.comparing(e -> e.getKey().toString()))
                .forEach(e -> { if (e.getValue().signum() > 0) targets.add(model.index(e.getKey())); });
        var atoms = new BitSet();
        // Atoms are families no pattern produces and that are never returned; only they get
        // starting prices.
        for (int i = 0; i < model.producers.size(); i++) if (model.producers.get(i).isEmpty() && !model.returned.contains(i)) atoms.set(i);
        var seeds = new ArrayList<BitSet>(); seeds.add(atoms);
        var combined = model.terminalClosure(targets); combined.and(atoms);
        if (!combined.isEmpty() && !combined.equals(atoms)) seeds.add(combined);
        // Seeds are all atoms, the atoms feeding any target, and the atoms feeding each of the
        // first four targets alone.
        int added = 0; for (var target : targets) { if (added++ >= 4) break; var cut = model.terminalClosure(Set.of(target)); cut.and(atoms); if (!cut.isEmpty()) seeds.add(cut); }
        int shift = requested.bitLength(); for (var value : demand.values()) shift = Math.max(shift, value.bitLength());
        for (var seed : seeds) {
            var prices = new Price[model.producers.size()]; Arrays.fill(prices, Price.ZERO);
            // Price is 2^(shift - bitLength(scale)), so price times scale lands near 2^shift.
            // Example: shift 10, demand 100 (7 bits) gives 8; scale 1 gives 512.
            for (int i = seed.nextSetBit(0); i >= 0; i = seed.nextSetBit(i + 1)) { var scale = demand.getOrDefault(i, supply.getOrDefault(i, requested)).max(ONE); prices[i] = new Price(ONE.shiftLeft(Math.max(0, shift - scale.bitLength())), ONE); }
            var eligible = model.eligible(seed);
            for (int iteration = 0; iteration < 32; iteration++) {
                checkpoint.run(); var next = prices.clone(); var candidate = new Price[prices.length];
                // A rule's input cost is spread over the total amount of its eligible outputs, and
                // each such family takes the lowest proposal. Example: cost 12 with outputs 2 A
                // and 1 B gives both 4.
                for (var rule : model.rules) { var inputCost = model.cost(rule, prices); var bucket = ZERO; for (var output : rule.outputs) if (eligible.get(output.family)) bucket = bucket.add(output.amount); if (bucket.signum() == 0) continue; var proposal = inputCost.over(bucket); for (var output : rule.outputs) if (eligible.get(output.family)) { var previous = candidate[output.family]; if (previous == null || proposal.compareTo(previous) < 0) candidate[output.family] = proposal; } }
                // Prices only rise and never for returned families, so a family without a
                // candidate keeps its starting or zero price.
                boolean changed = false; for (int i = 0; i < next.length; i++) if (candidate[i] != null && !model.returned.contains(i) && candidate[i].compareTo(prices[i]) > 0) { next[i] = candidate[i]; changed = true; }
                // A zero root price can never beat the supply value, so verify is skipped; the
                // seed ends when nothing rose or after 32 rounds.
                prices = next; if (prices[root].n.signum() > 0 && model.verify(prices, supply, root, requested)) return true; if (!changed) break;
            }
        }
        return false;
    }

    /**
     * Collects families reachable by stepping from a family to every choice of every input of the
     * rules producing it; returned-item inputs are not in rules, so they are not followed.
     */
    private BitSet terminalClosure(Collection<Integer> roots) {
        var result = new BitSet();
        var queue = new ArrayDeque<Integer>(roots);
        while (!queue.isEmpty()) { checkpoint.run(); var family = queue.removeFirst(); if (result.get(family)) continue; result.set(family); for (var rule : producers.get(family)) for (var input : rule.inputs) for (var term : input.choices) queue.addLast(term.family); }
        return result;
    }

    /**
     * Grows the seed to a fixpoint: a family joins when it is not returned, has producers, and
     * each producer has an input whose choices are all already eligible.
     */
    private BitSet eligible(BitSet atoms) {
        var result = (BitSet) atoms.clone();
        boolean changed;
        do { checkpoint.run(); changed = false;
            for (int family = 0; family < producers.size(); family++) {
                if (result.get(family) || returned.contains(family) || producers.get(family).isEmpty()) continue;
                boolean allSupported = true;
                for (var rule : producers.get(family)) {
                    boolean supported = false;
                    for (var input : rule.inputs) if (input.choices.stream().allMatch(term -> result.get(term.family))) { supported = true; break; }
                    if (!supported) { allSupported = false; break; }
                }
                if (allSupported) { result.set(family); changed = true; }
            }
        } while (changed);
        return result;
    }

    private Price cost(Rule rule, Price[] prices) {
        var total = Price.ZERO;
        // Every modelled input has at least two choices, the templates plus the crafted key, so
        // best is always set.
        for (var input : rule.inputs) { Price best = null; for (var term : input.choices) { var candidate = prices[term.family].times(term.amount); if (best == null || candidate.compareTo(best) < 0) best = candidate; } total = total.add(best.times(input.multiplier)); }
        return total;
    }

    /**
     * Accepts only when the supply is worth strictly less than the requested root, every returned
     * family is priced zero, and no rule's outputs are worth more than its input cost. Example: 3
     * of an atom priced 2 is worth 6, below root price 1 times 8.
     */
    private boolean verify(Price[] prices, Map<Integer, BigInteger> supply, int root, BigInteger requested) {
        Price supplyPrice = Price.ZERO; for (var entry : supply.entrySet()) supplyPrice = supplyPrice.add(prices[entry.getKey()].times(entry.getValue()));
        if (supplyPrice.compareTo(prices[root].times(requested)) >= 0) return false;
        for (var index : returned) if (prices[index].n.signum() != 0) return false;
        for (var rule : rules) { checkpoint.run(); Price out = Price.ZERO; for (var output : rule.outputs) out = out.add(prices[output.family].times(output.amount)); if (out.compareTo(cost(rule, prices)) > 0) return false; }
        return true;
    }
}
