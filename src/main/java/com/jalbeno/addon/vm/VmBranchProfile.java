/*
 * Collects counters for a profiling report: request counts per key, per-pattern tallies of four
 * event kinds, replay rejection reasons, quota failures and probe work. Callers feed events
 * through request, record, rejected, quotaFailed and probed. report logs only once the trial total
 * reaches a threshold, and it never clears anything, so each later report shows running totals.
 * Each map stops taking new keys at 4096 entries but keeps counting keys already present.
 */
package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

final class VmBranchProfile {
    /**
     * These codes are also indexes into Entry.counts, so record accepts only 0 to 3; any other
     * value throws, possibly after a new entry was stored.
     */
    static final int TRIAL = 0, REJECTED = 1, BOUNDARY = 2, APPLIED = 3;
    /**
     * Keyed by object identity, so equal but distinct pattern objects get separate rows.
     */
    private final java.util.Map<IPatternDetails, Entry> entries = new java.util.IdentityHashMap<>();
    private long trials, quotaFailures, probes, probeWork;

    private record Rejection(AEKey key, String reason) {}
    private final java.util.Map<Rejection, Long> rejections = new java.util.HashMap<>();
    private final java.util.Map<AEKey, Long> requests = new java.util.HashMap<>();

    void request(AEKey key) {
        if (requests.size() < 4096 || requests.containsKey(key)) requests.merge(key, 1L, Long::sum);
    }

    void quotaFailed() {
        quotaFailures++;
    }

    void probed(long work) {
        probes++;
        probeWork += work;
    }

    private static final class Entry {
        final AEKey key;
        final long[] counts = new long[4];
        Entry(AEKey key) { this.key = key; }
    }

    void record(IPatternDetails pattern, AEKey key, int event) {
        // Counted before the cap check, so trials keep rising for patterns that no longer fit, and
        // the report threshold sees them.
        if (event == TRIAL) trials++;
        Entry entry = entries.get(pattern);
        if (entry == null) {
            if (entries.size() >= 4096) return;
            // The key kept is the one from the pattern's first event; keys passed later for that
            // pattern are ignored.
            entry = new Entry(key);
            entries.put(pattern, entry);
        }
        entry.counts[event]++;
    }

    void report() {
        // The threshold comes from a system property, 100000 by default.
        if (trials < Long.getLong("jalbeno.branches.minimumTrials", 100_000L)) return;
        var logger = System.getLogger("ACO.VmBranchProfile");
        logger.log(System.Logger.Level.INFO,
                "ACO_VM_QUOTA failures=" + quotaFailures + " isolatedProbes=" + probes +
                " inclusiveProbeWork=" + probeWork);
        requests.entrySet().stream().sorted(java.util.Map.Entry.<AEKey, Long>comparingByValue().reversed())
                .limit(12).forEach(e -> logger.log(System.Logger.Level.INFO,
                "ACO_VM_REQUEST key=" + e.getKey() + " count=" + e.getValue()));
        entries.values().stream().sorted(java.util.Comparator.<Entry>comparingLong(e -> e.counts[TRIAL]).reversed())
                .limit(12).forEach(e -> logger.log(System.Logger.Level.INFO,
                        "ACO_VM_BRANCH key=" + e.key + " trials=" + e.counts[TRIAL]
                        + " rejected=" + e.counts[REJECTED] + " boundary=" + e.counts[BOUNDARY]
                        + " applied=" + e.counts[APPLIED]));
        rejections.entrySet().stream().sorted(java.util.Map.Entry.<Rejection, Long>comparingByValue().reversed())
                .limit(12).forEach(e -> logger.log(System.Logger.Level.INFO,
                        "ACO_VM_REPLAY key=" + e.getKey().key() + " reason=" + e.getKey().reason()
                        + " count=" + e.getValue()));
        // A second pass over the same rejections, keeping only finite- and projection- reasons, so
        // these may also appear in the list above.
        rejections.entrySet().stream()
                .filter(e -> e.getKey().reason().startsWith("finite-")
                        || e.getKey().reason().startsWith("projection-"))
                .sorted(java.util.Map.Entry.<Rejection, Long>comparingByValue().reversed())
                .limit(12).forEach(e -> logger.log(System.Logger.Level.INFO,
                        "ACO_VM_FINITE key=" + e.getKey().key() + " reason=" + e.getKey().reason()
                        + " count=" + e.getValue()));
    }

    void rejected(AEKey key, String reason) {
        var rejection = new Rejection(key, reason);
        if (rejections.size() < 4096 || rejections.containsKey(rejection)) {
            rejections.merge(rejection, 1L, Long::sum);
        }
    }
}
