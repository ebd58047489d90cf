/*
 * Batches queued step results and posts them as one JSON array to the bulk results endpoint on a
 * background schedule, confirming each item against a response map keyed by step id. A caller
 * hands in a response with a semaphore. The response is recorded in a tracker map and placed on
 * the main queue. The permit is released once the item is confirmed, fails permanently, runs out
 * of attempts or lingers past a timeout. Failed items go to a slower retry queue, and every
 * tracker lookup uses the step id.
 */
package io.solvinex.client.submit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.solvinex.api.sdk.ClientSubmitResult;
import io.solvinex.api.sdk.WorkResponse;
import io.solvinex.client.ClientConfig;
import io.solvinex.client.SolvinexClient;
import io.solvinex.client.http.HttpClientFactory;
import io.solvinex.client.http.HttpRequestFactory;
import io.solvinex.client.utils.ClientJacksonConfig;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SubmitClientImpl implements SubmitClient {

  /**
   * Relative path; the request factory turns it into the full bulk results request.
   */
  private static final String CLIENTS_RESULTS_URL = "api/clients/bulkResults";
  private final HttpClient httpClient;
  private final HttpRequestFactory httpRequestFactory;
  private final ObjectMapper objectMapper = ClientJacksonConfig.getObjectMapper();
  private final ClientConfig clientConfig;
  /**
   * Bounded at 100,000 items; once full, submit blocks the caller until the scheduler drains
   * space.
   */
  private final LinkedBlockingQueue<WorkResponse> mainQueue = new LinkedBlockingQueue<>(
      100_000);
  /**
   * Same bound as the main queue; it is drained every 100 ms rather than every 10 ms, so retries
   * are paced more slowly than fresh results.
   */
  private final LinkedBlockingQueue<WorkResponse> retryQueue = new LinkedBlockingQueue<>(
      100_000);
  /**
   * Keyed by step id, so a second submit with the same step id replaces the earlier tracker and
   * its semaphore.
   */
  private final ConcurrentHashMap<Long, WorkResponseTracker> submitTracker = new ConcurrentHashMap<>();

  /**
   * The response body is read as a JSON object whose keys are step ids, converted to Long so they
   * match getStepId().
   */
  private final TypeReference<Map<Long, ClientSubmitResult>> valueTypeRef = new TypeReference<>() {
  };

  public SubmitClientImpl(HttpClientFactory httpClientFactory,
      HttpRequestFactory httpRequestFactory,
      ClientConfig clientConfig) {

    this.httpClient = httpClientFactory.create();
    this.httpRequestFactory = httpRequestFactory;
    this.clientConfig = clientConfig;

    // Checked before the enable flag, so a missing or blank clientId fails construction even when
    // submission is disabled.
    if (this.clientConfig.getClientId() == null || this.clientConfig.getClientId().isBlank()) {
      throw new IllegalStateException("Cannot submit results without a clientId");
    }

    // Returning here schedules no tasks, so nothing in this class drains either queue; submit
    // still queues items until the main queue fills.
    if (!clientConfig.isEnableResultsSubmission()) {
      log.warn("Batch processing is disabled for results submission");
      return;
    }

    // With a single thread the three tasks never overlap, so a slow send or the 3 second back-off
    // below also delays retries and cleanup.
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    // Each task catches its own exceptions because scheduleWithFixedDelay suppresses all later
    // runs of a task once it throws.
    scheduler.scheduleWithFixedDelay(() -> {
      try {
        processQueue(mainQueue, false);
      } catch (Exception e) {
        log.error("Error processing main queue", e);
      }
    }, 500, 10, TimeUnit.MILLISECONDS);
    scheduler.scheduleWithFixedDelay(() -> {
      try {
        processQueue(retryQueue, true);
      } catch (Exception e) {
        log.error("Error processing retry queue", e);
      }
    }, 500, 100, TimeUnit.MILLISECONDS);
    scheduler.scheduleWithFixedDelay(() -> {
      try {
        cleanupLingeringSubmitTrackers();
      } catch (Exception e) {
        log.error("Error processing cleanup", e);
      }
    }, 500, 5000, TimeUnit.MILLISECONDS);
  }

  /**
   * Drops trackers older than 600 seconds whatever their state; for example, one queued at time T
   * is removed on the first 5 second sweep after T + 600,000 ms.
   */
  private void cleanupLingeringSubmitTrackers() {
    submitTracker.values().removeIf(workResponseTracker -> {
      int seconds = 600;
      boolean removeEligible =
          System.currentTimeMillis() - workResponseTracker.queuedTime() > seconds * 1000L;
      if (removeEligible) {
        log.warn("Removing submit tracker for {} after {} seconds",
            workResponseTracker.workResponse().getStepId(), seconds);
        workResponseTracker.semaphore().release(); // no result was confirmed, so free the permit
      }
      return removeEligible;
    });
  }

  // Sends the results
  @SneakyThrows
  private void processQueue(LinkedBlockingQueue<WorkResponse> queue, boolean isRetry) {
    // Drain items from the queue
    List<WorkResponse> batch = new ArrayList<>();
    // Take up to the configured batch size
    queue.drainTo(batch, clientConfig.getResponseSubmitBatchSize());

    // A configured batch size of zero or less also lands here, because drainTo moves nothing for
    // such a limit.
    if (batch.isEmpty()) {
      return; // Nothing to process
    }

    log.debug("Processing batch of size {} from {}", batch.size(),
        isRetry ? "retryQueue" : "mainQueue");

    // No query parameters are sent; the batch travels entirely in the body.
    Map<String, Object> params = new HashMap<>();
    // The whole batch is serialized as a single JSON array, so one request carries up to the batch
    // size of results.
    String jsonBody = objectMapper.writeValueAsString(batch);
    HttpRequest submitRequest = httpRequestFactory.createPostRequest(CLIENTS_RESULTS_URL, params,
        jsonBody);
    HttpResponse<String> reportResponse;
    try {
      reportResponse = httpClient.send(submitRequest, HttpResponse.BodyHandlers.ofString());
    } catch (Exception e) {
      try {
        // Back-off before re-queueing so a down server is not hammered; the interrupt is
        // swallowed, so the flag is not restored.
        Thread.sleep(3000);
      } catch (InterruptedException e1) {
        // Unlikely
      }
      log.error("Bulk request failed for batch. Re-queueing all items. {}",
          SolvinexClient.getExceptionString(e));
      // Each item in the batch counts one failed attempt against its own retry counter.
      batch.forEach(workResponse -> handleAllRequestFailure(workResponse, e.getMessage()));
      return;
    }

    log.debug("Bulk request response: {}", reportResponse);

    // Any status other than exactly 200, including other 2xx codes, fails the whole batch.
    if (reportResponse.statusCode() != 200) {
      log.error("Bulk request failed with status {}. Re-queueing all items.",
          reportResponse.statusCode());
      batch.forEach(workResponse -> handleAllRequestFailure(workResponse, "Response status not 200")
      );
      return;
    }

    // Parse the response; a body that can't be read fails every item in the batch.
    Map<Long, ClientSubmitResult> responseMap;
    try {
      responseMap = objectMapper.readValue(reportResponse.body(), valueTypeRef);
    } catch (Exception e) {
      log.error("Bulk response could not be read. Re-queueing all items. {}",
          SolvinexClient.getExceptionString(e));
      batch.forEach(workResponse -> handleAllRequestFailure(workResponse, e.getMessage()));
      return;
    }

    // Process each item
    for (WorkResponse workResponse : batch) {
      // A step id missing from the response map gives a null result, which is treated as a failure
      // below.
      ClientSubmitResult result = responseMap.get(workResponse.getStepId());
      WorkResponseTracker workResponseTracker = submitTracker.get(workResponse.getStepId());
      // Success needs both an entry for the step and a null or blank error message; any non-blank
      // message sends the item to the retry logic.
      if (result != null && (result.getErrorMessage() == null || result.getErrorMessage()
          .isBlank())) {
        log.info("Result[{}] from stepId {} and sequence {} submitted!", workResponse.getStatus(),
            workResponse.getStepId(), workResponse.getStepExecutionId());
        // The tracker is removed before its permit is released, so the cleanup sweep cannot
        // release the same permit again.
        submitTracker.remove(workResponse.getStepId());
        if (workResponseTracker != null) {
          workResponseTracker.semaphore()
              .release(); // So next worker in the scheduler can execute
        }
      } else {
        log.error(
            "Error for WorkResponse {} {}: {}",
            workResponse.getProcessId(),
            workResponse.getStepId(),
            result != null ? result.getErrorMessage() : "No result"
        );
        // Without a tracker the item is neither re-queued nor has a permit released; it is only
        // logged.
        if (workResponseTracker == null) {
          log.error("Unable to find workResponse tracker for step {} {}",
              workResponse.getProcessId(), workResponse.getStepId());
        } else {
          if (result == null) {
            // A synthetic result with status 400 gives enqueueForRetry a message to test against
            // the permanent error keywords.
            result = new ClientSubmitResult(workResponse.getProcessId(), workResponse.getStepId(),
                "No result found in response", 400);
          }
          enqueueForRetry(workResponse, result, workResponseTracker);
        }
      }
    }
  }

  /**
   * Wraps a whole-batch failure message into a per-item 400 result and feeds it through the same
   * retry path as item-level errors.
   */
  private void handleAllRequestFailure(WorkResponse workResponse, String message) {
    WorkResponseTracker workResponseTracker = submitTracker.get(workResponse.getStepId());
    if (workResponseTracker == null) {
      log.error("Unable to find workResponse tracker for step {}",
          workResponse.getStepId());
    } else {
      enqueueForRetry(workResponse,
          new ClientSubmitResult(workResponse.getProcessId(), workResponse.getStepId(),
              message, 400),
          workResponseTracker);
    }
  }

  private void enqueueForRetry(WorkResponse workResponse, ClientSubmitResult result,
      WorkResponseTracker workResponseTracker) {
    // Permanent errors are checked before the counter is incremented, so they end the item at once
    // without using an attempt.
    if (isPermanentError(result.getErrorMessage())) {
      log.error("Permanent error for WorkResponse {}: {}", workResponse.getProcessId(),
          result.getErrorMessage());
      submitTracker.remove(workResponse.getStepId());
      workResponseTracker.semaphore().release();
      return;
    }

    // For example, with a maximum of 3 attempts, failures 1 to 3 are re-queued and failure 4 drops
    // the item, so it is sent at most four times.
    int count = workResponseTracker.retryCount().incrementAndGet();

    if (count > clientConfig.getMaxSubmitAttempts()) {
      log.error("Max retry attempts reached for WorkResponse {} - {}, last error: {}",
          workResponse.getStepId(), workResponse.getProcessId(),
          result.getErrorMessage());
      submitTracker.remove(workResponse.getStepId());
      workResponseTracker.semaphore().release();
      return;
    }
    // Re-enqueue for retry
    try {
      // Blocks the scheduler thread if the retry queue is full; on interruption the item is
      // dropped but its tracker stays until the 600 second sweep releases the permit.
      retryQueue.put(workResponse);
      log.debug("Re-queued WorkResponse {} for retry attempt {}", workResponse.getProcessId(),
          count);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      log.error("Interrupted while re-queueing WorkResponse for retry", e);
    }
  }

  /**
   * Case-sensitive substring match against each configured keyword; a null message is never
   * permanent.
   */
  private boolean isPermanentError(String errorMessage) {
    if (errorMessage == null) {
      return false;
    }
    for (String keyword : clientConfig.getPermanentErrorKeywords()) {
      if (errorMessage.contains(keyword)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void submit(WorkResponse workResponse, Semaphore semaphore) {
    log.debug("Submitting results to queue: {}", workResponse);
    try {
      // The tracker is stored before the item is queued so the scheduler, which may drain the
      // queue at once, always finds it to release the permit.
      submitTracker.put(workResponse.getStepId(),
          new WorkResponseTracker(workResponse, new AtomicInteger(), System.currentTimeMillis(),
              semaphore));
      mainQueue.put(workResponse); // blocking if full
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      log.error("Interrupted while adding WorkResponse to mainQueue", e);
      // Rolls back the tracker and frees the permit, since the item never reached a queue, before
      // failing the caller.
      submitTracker.remove(workResponse.getStepId());
      semaphore.release();
      throw new RuntimeException("Interrupted while submitting work response", e);
    }
    log.info("Result[{}] from stepId {} and sequence {} queued!", workResponse.getStatus(),
        workResponse.getStepId(), workResponse.getStepExecutionId());

  }

  @Override
  public int submitTrackerSize() {
    // Counts responses still awaiting confirmation, retry or expiry; entries leave on success,
    // permanent error, exhausted attempts or the 600 second sweep.
    return submitTracker.size();
  }

}
