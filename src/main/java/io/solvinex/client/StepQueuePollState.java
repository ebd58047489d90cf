package io.solvinex.client;

import io.solvinex.client.workers.Worker;

import java.util.concurrent.Semaphore;

/**
 * A worker's poll permits: permits holds the free ones of totalPermits.
 */
public record StepQueuePollState(Worker worker, Semaphore permits, int totalPermits) {
}
