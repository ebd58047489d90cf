/*
 * Contract for queuing work responses for submission and reporting how many remain tracked.
 */
package io.solvinex.client.submit;

import io.solvinex.api.sdk.WorkResponse;

import java.util.concurrent.Semaphore;

public interface SubmitClient {
  void submit(WorkResponse response, Semaphore semaphore);

  int submitTrackerSize();
}
