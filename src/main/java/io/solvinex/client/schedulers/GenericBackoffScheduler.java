/*
 * Repeatedly runs one task on a single background thread, rescheduling it after every run. A
 * successful run resets the retry count and waits the initial delay. A run that throws an
 * Exception passes it to the optional error handler, and the next wait grows exponentially with
 * jitter. start must be called to register a shutdown hook and queue the first run. After that,
 * each run that returns or throws an Exception schedules its own successor.
 */
package io.solvinex.client.schedulers;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Builder(builderMethodName = "")
public class GenericBackoffScheduler {
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final String name;
    private final Runnable runnable;
    private Consumer<Throwable> onError;
    @Builder.Default
    private final int jitterUpperBoundInMillis = 2000;
    @Builder.Default
    private final long initialDelayMillis = 50L;
    @Builder.Default
    private final int backoffMultiplier = 2;

    /**
     * Counts consecutive failed runs and is the exponent in delayInMillis; zero means the last run
     * succeeded or none has run yet.
     */
    private long retryCount = 0L;

    public static GenericBackoffSchedulerBuilder builder(String name, Runnable runnable) {
        return new GenericBackoffSchedulerBuilder().name(name).runnable(runnable);
    }

    private void run() {
        try {
            log.trace("{} is starting", name);
            runnable.run();
            log.trace("{} completed", name);
            scheduleNormalRun();
        } catch (Exception e) {
            if (onError != null) {
                onError.accept(e);
            }
            scheduleRunWithBackoff();
        }
    }

    /**
     * Each call registers another hook and starts another independent run chain.
     */
    public void start() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("Shutting down scheduler...");
            scheduler.shutdown();
            try {
                // Gives an in-flight run up to 5 seconds before interrupting it with shutdownNow.
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
            }
            log.info("Scheduler shut down.");
        }));
        scheduleNormalRun();
    }

    public void scheduleRunWithBackoff() {
        retryCount++;
        scheduleNextRun();
    }

    public void scheduleNormalRun() {
        retryCount = 0L;
        scheduleNextRun();
    }

    private void scheduleNextRun() {
        long delay = delayInMillis();
        log.debug("Scheduling next run for {} in {} milliseconds", name, delay);
        scheduler.schedule(this::run, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Example with defaults: retryCount 3 gives 50 * 2^3 = 400 ms plus 0 to 1999 ms jitter; from
     * retryCount 10 on, 50 * 1024 = 51200 is capped to 30000.
     */
    private long delayInMillis() {
        // Exponential backoff capped at 30 seconds, plus random jitter on retries
        long backoff = Math.min(30_000, Math.round(initialDelayMillis * Math.pow(backoffMultiplier, retryCount)));
        // Normal runs get no jitter, so a healthy task repeats every initialDelayMillis.
        if (retryCount != 0) {
            backoff += new Random().nextInt(jitterUpperBoundInMillis);
        }
        return backoff;
    }
}
