/*
 * Recognises a linear crafting chain. Starting at a root key, each key is made by patterns with
 * one output and one input, down to a raw key that has an empty pattern list. compile() returns
 * null for any other shape, including cycles, missing catalog entries, chains of 64 steps or more,
 * and runtime errors, but lets cancellation through. emptyEffect() then turns a demand for the
 * root into craft counts, inputs, surplus and the raw amount missing, using the first source of
 * each step.
 */
package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

final class VmLinearDemand {
    /**
     * consumed and output are per-craft amounts; fuzzy is set when the input has no exact key.
     */
    record Source(IPatternDetails pattern, BigInteger consumed, BigInteger output, boolean fuzzy) {}
    /**
     * A step makes key from input; all its sources share that input and the same
     * consumed-to-output ratio.
     */
    record Step(AEKey key, AEKey input, List<Source> sources) {}
    record Effect(List<BigInteger> times, List<BigInteger> inputs,
            List<BigInteger> surplus, BigInteger missing, VmByteCost bytes) {}

    final List<Step> steps;
    /**
     * dependencies holds every key on the chain, raw key included; fuzzy holds the inputs fed by a
     * fuzzy source.
     */
    final Set<AEKey> dependencies, fuzzy;

    /**
     * Walks from root to raw key with no stock assumed. For example, demand 10 with output 4 and
     * consumed 3 gives 3 crafts, 12 produced, surplus 2, and a demand of 9 for the next step. The
     * demand left after the last step is the missing raw amount.
     */
    Effect emptyEffect(BigInteger demand, Runnable checkpoint) {
        var times = new ArrayList<BigInteger>();
        var inputs = new ArrayList<BigInteger>();
        var surplus = new ArrayList<BigInteger>();
        var bytes = VmByteCost.ZERO;
        for (var step : steps) {
            checkpoint.run();
            var source = step.sources.get(0);
            var crafts = PatternCompiler.ceilDiv(demand, source.output);
            var produced = source.output.equals(BigInteger.ONE) ? crafts : crafts.multiply(source.output);
            surplus.add(produced.subtract(demand));
            times.add(crafts);
            demand = source.consumed.equals(BigInteger.ONE) ? crafts : crafts.multiply(source.consumed);
            inputs.add(demand);
            // Bytes add the input stack's cost at its type's amount per byte, plus a term built
            // from the craft count.
            bytes = bytes.add(VmByteCost.forStack(demand, step.input.getType().getAmountPerByte()))
                    .add(new VmByteCost(crafts, BigInteger.ONE));
        }
        return new Effect(List.copyOf(times), List.copyOf(inputs), List.copyOf(surplus), demand, bytes);
    }

    private VmLinearDemand(List<Step> steps, Set<AEKey> dependencies, Set<AEKey> fuzzy) {
        this.steps = List.copyOf(steps);
        this.dependencies = Set.copyOf(dependencies);
        this.fuzzy = Set.copyOf(fuzzy);
    }

    static VmLinearDemand compile(AEKey root, Map<AEKey, List<IPatternDetails>> catalog, Runnable checkpoint) {
        try {
            return compileChecked(root, catalog, checkpoint);
        } catch (CancellationException cancelled) {
            throw cancelled;
        } catch (RuntimeException unsupported) {
            return null;
        }
    }

    private static VmLinearDemand compileChecked(AEKey root, Map<AEKey, List<IPatternDetails>> catalog, Runnable checkpoint) {
        var steps = new ArrayList<Step>();
        var keys = new HashSet<AEKey>();
        var fuzzy = new HashSet<AEKey>();
        var key = root;
        // Follow the single-input chain until a key with no patterns is reached; a repeated key ends it.
        while (keys.add(key)) {
            checkpoint.run();
            var choices = catalog.get(key);
            // A key absent from the catalog stops compilation, unlike one mapped to an empty list,
            // which marks the raw end.
            if (choices == null) return null;
            if (choices.isEmpty()) {
                // A fuzzy input must not share type and primary key with a different key on the
                // chain; such a chain is rejected.
                for (var template : fuzzy) {
                    for (var dependency : keys) {
                        if (!template.equals(dependency) && template.getType().equals(dependency.getType())
                                && template.getPrimaryKey().equals(dependency.getPrimaryKey())) return null;
                    }
                }
                // A root that is itself raw yields no chain.
                return steps.isEmpty() ? null : new VmLinearDemand(steps, keys, fuzzy);
            }

            var first = inspect(key, choices.get(0));
            if (first == null) return null;
            var sources = new ArrayList<Source>();
            var firstSource = first.sources.get(0);
            // Every pattern for the key, the first included, must pass inspect and use the same
            // input.
            for (var choice : choices) {
                var other = inspect(key, choice);
                if (other == null || !first.input.equals(other.input)) return null;
                var source = other.sources.get(0);
                // Ratios are compared by cross-multiplying: 2 consumed per 1 output matches 4 per
                // 2, but not 3 per 2.
                if (!source.consumed.multiply(firstSource.output).equals(firstSource.consumed.multiply(source.output))) return null;
                sources.add(source);
                if (source.fuzzy) fuzzy.add(first.input);
            }
            steps.add(new Step(key, first.input, List.copyOf(sources)));
            // Chains reaching 64 steps are rejected.
            if (steps.size() >= 64) return null;
            key = first.input;
        }
        // Reached only when a key repeats, meaning the chain loops.
        return null;
    }

    private static Step inspect(AEKey key, IPatternDetails pattern) {
        var outputs = pattern.getOutputs().toArray(GenericStack[]::new);
        var inputs = pattern.getInputs();
        // Only patterns with exactly one output equal to key and one detached input qualify.
        if (outputs.length != 1 || !key.equals(outputs[0].what()) || inputs.length != 1
                || !(inputs[0] instanceof PatternCompiler.DetachedInput input)) return null;
        var templates = input.getPossibleInputs();
        // The chosen key is the exact key if set, else the crafted key, and it must equal the
        // crafted key.
        var selected = input.exactKey() == null ? input.craftedKey() : input.exactKey();
        // The input must have templates, return no items, not be emittable, and accept the chosen
        // key without leaving a remaining key.
        if (selected == null || !selected.equals(input.craftedKey()) || templates.length == 0
                || input.mayReturnItems() || input.emittable()
                || !input.isCandidatePrepared(selected) || !input.isValid(selected, null)
                || input.getRemainingKey(selected) != null) return null;
        for (var template : templates) {
            // Every template must ask for exactly one of the chosen key.
            if (template.amount() != 1 || !selected.equals(template.what())) return null;
        }
        var amount = PatternCompiler.inputMultiplier(input);
        var output = PatternCompiler.outputAmount(pattern, outputs[0]);
        // Non-positive multipliers or outputs are rejected so the ratios stay positive.
        if (amount.signum() <= 0 || output.signum() <= 0) return null;
        return new Step(key, selected, List.of(new Source(pattern, amount, output, input.exactKey() == null)));
    }
}
