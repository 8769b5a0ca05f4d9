package com.jalbeno.addon.nativeengine;

import java.util.StringJoiner;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The boundary between the crafting pool and the server thread: every grid read of a calculation
 * goes through read, which hands it to the server and waits, unless it already runs there.
 */
final class NativeVmAccess implements NativeVmTiming.AccessObservation {
    enum ReadKind {
        GRID(NativeVmTiming.ServerCall.STOCK),
        EMITTER(NativeVmTiming.ServerCall.EMITTERS),
        PRODUCER(NativeVmTiming.ServerCall.PRODUCERS),
        PATTERN(NativeVmTiming.ServerCall.CATALOG),
        FUZZY(NativeVmTiming.ServerCall.INPUTS),
        INPUT_VALIDITY(NativeVmTiming.ServerCall.INPUTS),
        INPUT_REMAINDER(NativeVmTiming.ServerCall.INPUTS),
        INPUT_METADATA(NativeVmTiming.ServerCall.INPUTS);

        private final NativeVmTiming.ServerCall call;

        ReadKind(NativeVmTiming.ServerCall call) {
            this.call = call;
        }
    }

    /** How long one server interval may go on filling caches beyond the read it was asked for. */
    private static final long READ_WINDOW_NANOS = 2_000_000L;
    /** The access whose handed-off work runs on this thread now. */
    private static final ThreadLocal<NativeVmAccess> SERVING = new ThreadLocal<>();

    private record Metrics(long waitNanos, long exclusiveNanos, long intervals, long reads)
        implements NativeVmTiming.ReadMetrics {}

    private final Executor server;
    private final NativeVmTiming timing;
    private final BooleanSupplier cancelled;
    private final long[] readsByKind = new long[ReadKind.values().length];
    private long waitNanos;
    private long exclusiveNanos;
    private long intervals;
    private long reads;
    private volatile long intervalStarted;

    NativeVmAccess(Executor server, NativeVmTiming timing, BooleanSupplier cancelled) {
        this.server = server;
        this.timing = timing;
        this.cancelled = cancelled;
    }

    /** Throws CancellationException once the calculation is cancelled or its thread interrupted. */
    void checkpoint() {
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Native crafting calculation cancelled");
        }
    }

    <T> T read(ReadKind kind, Supplier<T> reader) {
        checkpoint();
        synchronized (this) {
            reads++;
            readsByKind[kind.ordinal()]++;
        }
        if (SERVING.get() == this) return reader.get();
        return serve(kind.call, reader);
    }

    /** True when the server interval running this read has gone on past its window. */
    boolean readWindowExpired() {
        return SERVING.get() == this && timing.now() - intervalStarted > READ_WINDOW_NANOS;
    }

    /** Runs work on the server thread and waits for it; nested reads then run in place. */
    <T> T serve(NativeVmTiming.ServerCall call, Supplier<T> work) {
        if (SERVING.get() == this) return work.get();
        long submitted = timing.now();
        var result = new CompletableFuture<T>();
        server.execute(() -> {
            long started = timing.now();
            intervalStarted = started;
            SERVING.set(this);
            T value = null;
            Throwable failure = null;
            try {
                value = work.get();
            } catch (Throwable thrown) {
                failure = thrown;
            } finally {
                SERVING.remove();
            }
            // The interval is recorded before the waiting thread goes on.
            long finished = timing.now();
            timing.serverFinished(call, submitted, started, finished);
            synchronized (this) {
                exclusiveNanos += finished - started;
                intervals++;
            }
            if (failure == null) result.complete(value);
            else result.completeExceptionally(failure);
        });
        try {
            return result.get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new CancellationException("Native crafting calculation interrupted");
        } catch (ExecutionException failed) {
            if (failed.getCause() instanceof RuntimeException runtime) throw runtime;
            if (failed.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(failed.getCause());
        } finally {
            timing.unblocked(submitted);
            synchronized (this) {
                waitNanos += timing.now() - submitted;
            }
        }
    }

    @Override
    public synchronized NativeVmTiming.ReadMetrics metrics() {
        return new Metrics(waitNanos, exclusiveNanos, intervals, reads);
    }

    @Override
    public synchronized String readKindSummary() {
        var result = new StringJoiner(",", "{", "}");
        for (var kind : ReadKind.values()) {
            if (readsByKind[kind.ordinal()] > 0) result.add(kind.name() + ":" + readsByKind[kind.ordinal()]);
        }
        return result.toString();
    }
}
