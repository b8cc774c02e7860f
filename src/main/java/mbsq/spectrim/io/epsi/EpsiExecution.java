/*
 * Runs an index range either inline or split across a fixed thread pool, and stops or shuts down
 * the pool when a cancellation check or a worker fails. Callers pass a Range callback and a count.
 * forEach cuts 0..count into contiguous chunks and hands each chunk the calling thread's
 * EpsiTransforms. That object caches work arrays in plain HashMaps, so serial runs reuse one
 * instance and pool threads each get their own through the ThreadLocal. close must run to release
 * the pool threads.
 */
package mbsq.spectrim.io.epsi;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class EpsiExecution implements AutoCloseable {
  /**
   * Counts pools created in this JVM so that thread names differ between executions.
   */
  private static final AtomicInteger POOLS = new AtomicInteger();
  private final int workers;
  private final ExecutorService pool;
  /**
   * Gives each pool thread its own EpsiTransforms, because an instance keeps mutable caches
   * between calls.
   */
  private final ThreadLocal<EpsiTransforms> transforms = ThreadLocal.withInitial(EpsiTransforms::new);
  private final EpsiTransforms serialTransform;

  static int defaultWorkers() { return workersFor(Runtime.getRuntime().availableProcessors()); }
  /**
   * Leaves one core for the caller: 8 cores give 7 workers, and 1 core still gives 1.
   */
  static int workersFor(int cores) { return Math.max(1, cores - 1); }

  EpsiExecution(int workers) {
    if (workers < 1) throw new IllegalArgumentException("At least one reconstruction worker is required");
    this.workers = workers;
    this.serialTransform = new EpsiTransforms();
    AtomicInteger ordinal = new AtomicInteger();
    int pool = POOLS.incrementAndGet();
    // With one worker no pool is created, so every forEach runs on the calling thread and close
    // does nothing.
    this.pool = workers == 1 ? null : Executors.newFixedThreadPool(workers, task -> {
      Thread thread = new Thread(task, "SLOW-EPSI-" + pool + "-" + ordinal.incrementAndGet());
      // Pool threads run one step below normal priority.
      thread.setPriority(Thread.NORM_PRIORITY - 1);
      return thread;
    });
  }

  /**
   * Used by serial(): it has no pool and runs every range on the given transforms instance.
   */
  private EpsiExecution(EpsiTransforms serial) {
    this.workers = 1;
    this.pool = null;
    this.serialTransform = serial;
  }

  static EpsiExecution serial(EpsiTransforms transform) { return new EpsiExecution(transform); }

  void forEach(int count, Range range) throws IOException {
    EpsiVolume.checkCancelled();
    if (count == 0) return;
    // A count of one is not worth a pool submission, so it also runs inline.
    if (pool == null || count == 1) {
      range.run(0, count, serialTransform);
      EpsiVolume.checkCancelled();
      return;
    }
    // Makes up to four chunks per worker. For example count 10 with 2 workers gives 8 chunks with
    // bounds 0,1,2,3,5,6,7,8,10.
    int chunks = Math.min(count, workers * 4);
    CompletionService<Void> completion = new ExecutorCompletionService<>(pool);
    List<Future<Void>> futures = new ArrayList<>(chunks);
    boolean complete = false;
    try {
      for (int chunk = 0; chunk < chunks; chunk++) {
        // The long cast stops count * chunk from overflowing int for large counts.
        int from = (int) ((long) count * chunk / chunks);
        int to = (int) ((long) count * (chunk + 1) / chunks);
        futures.add(completion.submit(() -> {
          EpsiVolume.checkCancelled();
          range.run(from, to, transforms.get());
          EpsiVolume.checkCancelled();
          return null;
        }));
      }
      // take() yields tasks in the order they finish, so the first failing chunk is reported
      // without waiting for slower chunks.
      for (int chunk = 0; chunk < chunks; chunk++) completion.take().get();
      EpsiVolume.checkCancelled();
      complete = true;
    } catch (InterruptedException ex) {
      // Restores the interrupt flag before turning the interruption into an IOException.
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("DAT reconstruction cancelled");
    } catch (ExecutionException ex) {
      Throwable cause = ex.getCause();
      // Rethrows the worker's own exception type where it can; only checked non-IO throwables are
      // wrapped.
      if (cause instanceof IOException failure) throw failure;
      if (cause instanceof RuntimeException failure) throw failure;
      if (cause instanceof Error failure) throw failure;
      throw new IOException("SLOW reconstruction worker failed", cause);
    } finally {
      // On any exit that did not complete, outstanding chunks are cancelled and the pool is shut
      // down, so this instance cannot run parallel work again.
      if (!complete) {
        for (Future<?> future : futures) future.cancel(true);
        close();
      }
    }
  }

  @Override public void close() {
    if (pool == null) return;
    // Clears the interrupt flag first so that awaitTermination is not cut short at once. The loop
    // waits until every worker has stopped, then restores the flag if an interrupt was seen.
    boolean interrupted = Thread.interrupted();
    pool.shutdownNow();
    while (!pool.isTerminated()) {
      try { pool.awaitTermination(1, TimeUnit.SECONDS); }
      catch (InterruptedException ex) { interrupted = true; }
    }
    if (interrupted) Thread.currentThread().interrupt();
  }

  /**
   * Processes the half-open index range from..to with the transforms instance owned by the running
   * thread.
   */
  @FunctionalInterface interface Range { void run(int from, int to, EpsiTransforms transforms) throws IOException; }
}
