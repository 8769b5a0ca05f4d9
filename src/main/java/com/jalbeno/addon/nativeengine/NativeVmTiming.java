/*
 * Accumulates timings and counters for one planning run and renders them as one line of
 * space-separated key=value tokens. Phase spans add wall time per Phase, and the VM span subtracts
 * handoff time reported through unblocked while it was open. serverFinished splits each handoff
 * into queue and work time per ServerCall kind. The schedule flags choose the scheduler label and
 * whether CPU and active times are shown, and counters never measured print -1. Most members
 * synchronize on the instance, which Span also locks.
 */
package com.jalbeno.addon.nativeengine;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

final class NativeVmTiming {
    /**
     * Counters from an outside source; summary prints wait and exclusive time in milliseconds and
     * the other two raw.
     */
    interface ReadMetrics {
        long waitNanos();

        long exclusiveNanos();

        long intervals();

        long reads();
    }

    interface AccessObservation {
        ReadMetrics metrics();

        String readKindSummary();
    }

    private record EmptyMetrics(long waitNanos, long exclusiveNanos, long intervals, long reads)
            implements ReadMetrics {}

    enum Phase {
        STOCK,
        PREPARE,
        VM,
        VALIDATE,
        FINALIZE
    }

    enum ServerCall {
        STOCK,
        CATALOG,
        PRODUCERS,
        INPUTS,
        EMITTERS,
        VALIDATE,
        FINALIZE,
        OTHER
    }

    private final LongSupplier clock;
    private final long[] phases = new long[Phase.values().length];
    private final long[] calls = new long[ServerCall.values().length];
    private final long[] queueByKind = new long[ServerCall.values().length];
    /**
     * Insertion-ordered, so summary lists names in first-seen order; patternType bounds its size.
     */
    private final Map<String, Long> patternTypes = new LinkedHashMap<>();
    private long otherPatternTypes;
    private final Map<String, Long> remainderKeys = new LinkedHashMap<>();
    private long remainderCalls;
    private long remainderNull;
    private long otherRemainderCalls;
    private long queued;
    private long server;
    private long blocked;
    private long handoffs;
    private long vmActive;
    private long copies;
    private long branchTrials;
    private long branchEntries;
    private long aggregatedBlocks;
    private long liveCopies;
    private long liveTrials;
    private long liveEntries;
    private long liveBlocks;
    private boolean progressMeasured;
    private boolean executionMeasured;
    private String planningPath = "not-started";
    private boolean ae2Scheduled;
    private boolean graphScheduled;

    synchronized void planningPath(String path) {
        // Spaces and line breaks would split the one-line summary into extra tokens, so they
        // become underscores; the result is capped at 240 characters.
        planningPath = path.replace('\n', '_').replace('\r', '_').replace(' ', '_');
        if (planningPath.length() > 240) planningPath = planningPath.substring(0, 240);
    }

    synchronized void executionProgress(long copies, long trials, long entries, long blocks) {
        liveCopies = copies;
        liveTrials = trials;
        liveEntries = entries;
        liveBlocks = blocks;
        progressMeasured = true;
    }
    /**
     * Negative until a scheduling call, which summary prints as -1.
     */
    private long cpuStarted = -1;
    private Supplier<ReadMetrics> accessMetrics;
    private Supplier<String> accessReadKinds;

    void ae2Scheduled(AccessObservation access) {
        accessMetrics = access::metrics;
        accessReadKinds = access::readKindSummary;
        ae2Scheduled();
    }

    void ae2Scheduled() {
        ae2Scheduled = true;
        // Baseline of the calling thread's CPU time; summary subtracts it from the CPU time of
        // whichever thread calls summary.
        cpuStarted = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
    }

    /**
     * Sets both flags; summary checks graphScheduled first, so the pool-snapshot label wins over
     * the plain ae2 label.
     */
    void graphScheduled() {
        ae2Scheduled();
        graphScheduled = true;
    }

    NativeVmTiming() {
        this(System::nanoTime);
    }

    NativeVmTiming(LongSupplier clock) {
        this.clock = clock;
    }

    long now() {
        return clock.getAsLong();
    }

    Span phase(Phase phase) {
        return new Span(phase);
    }

    final class Span implements AutoCloseable {
        private final Phase phase;
        /**
         * Read at construction, so the span runs from phase() to close().
         */
        private final long start = now();
        private final long initialBlocked;
        private boolean closed;

        Span(Phase phase) {
            this.phase = phase;
            synchronized (NativeVmTiming.this) {
                // Snapshot of blocked, so close can tell how much handoff time passed inside this
                // span.
                initialBlocked = blocked;
            }
        }

        @Override
        public void close() {
            synchronized (NativeVmTiming.this) {
                // Calls after the first close add nothing.
                if (closed) return;
                closed = true;
                var elapsed = now() - start;
                phases[phase.ordinal()] += elapsed;
                // Example: a 50 ms VM span during which unblocked added 20 ms yields 30 ms active;
                // the result is clamped at zero.
                if (phase == Phase.VM) vmActive += Math.max(0, elapsed - (blocked - initialBlocked));
            }
        }
    }

    synchronized void serverFinished(long submitted, long started, long finished) {
        serverFinished(ServerCall.OTHER, submitted, started, finished);
    }

    synchronized void serverFinished(ServerCall kind, long submitted, long started, long finished) {
        handoffs++;
        // Queue is submission to start and work is start to finish. Submitted 100, started 130,
        // finished 180 adds 30 to queue and 50 to work.
        queued += started - submitted;
        server += finished - started;
        calls[kind.ordinal()]++;
        queueByKind[kind.ordinal()] += started - submitted;
    }

    synchronized void patternType(String name) {
        var bounded = name.substring(0, Math.min(120, name.length()));
        // Names already present keep counting after 16 distinct names are held; only new names
        // past that cap go to the overflow count.
        if (patternTypes.containsKey(bounded) || patternTypes.size() < 16) {
            patternTypes.merge(bounded, 1L, Long::sum);
        } else {
            otherPatternTypes++;
        }
    }

    synchronized void remainderRead(String inputClass, String itemId, boolean noReturn) {
        remainderCalls++;
        if (noReturn) remainderNull++;
        var label = inputClass + "/" + itemId;
        // Truncated to 120 characters, so labels sharing that prefix merge into one entry.
        label = label.substring(0, Math.min(120, label.length()));
        if (remainderKeys.containsKey(label) || remainderKeys.size() < 12) {
            remainderKeys.merge(label, 1L, Long::sum);
        } else {
            otherRemainderCalls++;
        }
    }

    synchronized void unblocked(long started) {
        // started is compared with now(), so it must be a reading of the same clock; VM spans
        // subtract this total.
        blocked += now() - started;
    }

    synchronized void execution(long copies, long branchTrials, long branchEntries) {
        execution(copies, branchTrials, branchEntries, 0);
    }

    synchronized void execution(
            long copies, long branchTrials, long branchEntries, long aggregatedBlocks) {
        this.copies += copies;
        this.branchTrials += branchTrials;
        this.branchEntries += branchEntries;
        this.aggregatedBlocks += aggregatedBlocks;
        // Live snapshots from executionProgress are replaced rather than added. Zeroing them here
        // once the run is folded into the totals keeps summary's total plus live from counting
        // twice.
        liveCopies = liveTrials = liveEntries = liveBlocks = 0;
        executionMeasured = true;
        progressMeasured = false;
    }

    /**
     * Truncates toward zero, so 1.9 ms prints as 1.
     */
    private static long ms(long nanos) {
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }

    private String categories(long[] values, boolean milliseconds) {
        var result = new StringJoiner(",", "{", "}");
        for (var kind : ServerCall.values()) {
            // Kinds with no calls are omitted, in both the count and queue-time maps.
            if (calls[kind.ordinal()] == 0) continue;
            var value = values[kind.ordinal()];
            result.add(kind.name() + ":" + (milliseconds ? ms(value) : value));
        }
        return result.toString();
    }

    synchronized String summary() {
        var access = accessMetrics == null ? new EmptyMetrics(0, 0, 0, 0) : accessMetrics.get();
        var types = new StringJoiner(",", "{", "}");
        patternTypes.forEach((name, count) -> types.add(name + ":" + count));
        var remainders = new StringJoiner(",", "{", "}");
        remainderKeys.forEach((name, count) -> remainders.add(name + ":" + count));
        // vmActiveMs is -1 when scheduled through ae2 without the graph path, and vmCpuMs is -1
        // before any scheduling call. The execution counters stay -1 until execution or
        // executionProgress reports. The scheduler label prefers graph, then a registered access
        // source, then plain ae2, else detached.
        return "stockMs=" + ms(phases[Phase.STOCK.ordinal()])
                + " plannerPath=" + planningPath
                + " prepareMs=" + ms(phases[Phase.PREPARE.ordinal()])
                + " vmMs=" + ms(phases[Phase.VM.ordinal()])
                + " vmActiveMs=" + (ae2Scheduled && !graphScheduled ? -1 : ms(vmActive))
                + " vmCpuMs=" + (cpuStarted < 0 ? -1 : ms(Math.max(
                0, ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() - cpuStarted)))
                + " scheduler=" + (graphScheduled
                ? "ae2-pool-snapshot"
                : accessMetrics != null ? "ae2-boundary" : ae2Scheduled ? "ae2" : "detached")
                + " ae2WorldWaitMs=" + ms(access.waitNanos())
                + " ae2ExclusiveMs=" + ms(access.exclusiveNanos())
                + " ae2Intervals=" + access.intervals()
                + " ae2Reads=" + access.reads()
                + " ae2ReadKinds=" + (accessReadKinds == null ? "{}" : accessReadKinds.get())
                + " validateMs=" + ms(phases[Phase.VALIDATE.ordinal()])
                + " finalizeMs=" + ms(phases[Phase.FINALIZE.ordinal()])
                + " serverQueueMs=" + ms(queued)
                + " serverWorkMs=" + ms(server)
                + " handoffBlockedMs=" + ms(blocked)
                + " handoffs=" + handoffs
                + " serverCalls=" + categories(calls, false)
                + " serverQueueByKindMs=" + categories(queueByKind, true)
                + " patternTypes=" + types
                + " otherPatternTypes=" + otherPatternTypes
                + " remainderCalls=" + remainderCalls
                + " remainderNull=" + remainderNull
                + " remainderKeys=" + remainders
                + " otherRemainderCalls=" + otherRemainderCalls
                + " stateCopies=" + (!executionMeasured && !progressMeasured ? -1 : copies + liveCopies)
                + " branchTrials=" + (!executionMeasured && !progressMeasured ? -1 : branchTrials + liveTrials)
                + " branchEntries=" + (!executionMeasured && !progressMeasured ? -1 : branchEntries + liveEntries)
                + " aggregatedBlocks=" + (!executionMeasured && !progressMeasured
                ? -1 : aggregatedBlocks + liveBlocks);
    }
}
