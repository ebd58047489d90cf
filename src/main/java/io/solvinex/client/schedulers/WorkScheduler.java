/*
 * Contract for registering one worker per step name and running a WorkRequest asynchronously into
 * a StepResult.
 */
package io.solvinex.client.schedulers;

import io.solvinex.api.sdk.WorkRequest;
import io.solvinex.client.workers.Worker;

import java.util.concurrent.CompletableFuture;

public interface WorkScheduler {
    void addWorker(String stepName, Worker worker);
    CompletableFuture<StepResult> schedule(WorkRequest workRequest);
}
