/*
 * Per step state for a pending submission: the response, its failed-attempt count, its enqueue
 * time and its semaphore.
 */
package io.solvinex.client.submit;

import io.solvinex.api.sdk.WorkResponse;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public record WorkResponseTracker(WorkResponse workResponse, AtomicInteger retryCount,
                                   long queuedTime, Semaphore semaphore) {

}
