/*
 * Connects worker code to a remote workflow service: it builds HTTP-backed clients from one
 * configuration, registers worker functions with both the registration client and the local work
 * scheduler, and passes process and definition calls straight through to the process client.
 * start() runs the worker loop: it creates one semaphore per registered worker, renews
 * registration with retries, then repeatedly takes permits, polls for that many work requests,
 * schedules each one with a timeout and submits its response. A permit stands for one work
 * request; permits that were taken but not used by a poll round are released at the end of that
 * round, and the worker's semaphore travels with each submitted response. start() reads its
 * workers from the registration client, so workers must be registered before it is called.
 */
package io.solvinex.client;

import com.fasterxml.jackson.databind.JsonNode;

import io.solvinex.api.common.ApiCallType;
import io.solvinex.api.common.ProcessData;
import io.solvinex.api.common.ProcessDefinition;
import io.solvinex.api.common.ProcessRequestData;
import io.solvinex.api.common.ProcessSearchRequest;
import io.solvinex.api.common.StepData;
import io.solvinex.api.common.StepQueueNameData;
import io.solvinex.api.common.StepSize;
import io.solvinex.api.common.SolvinexConstants;
import io.solvinex.api.sdk.WorkRequest;
import io.solvinex.api.sdk.WorkResponse;
import io.solvinex.client.http.HttpClientFactory;
import io.solvinex.client.http.HttpClientFactoryImpl;
import io.solvinex.client.http.HttpRequestFactory;
import io.solvinex.client.http.HttpRequestFactoryImpl;
import io.solvinex.client.poller.PollerClient;
import io.solvinex.client.poller.PollerClientImpl;
import io.solvinex.client.process.ProcessClient;
import io.solvinex.client.process.ProcessClientImpl;
import io.solvinex.client.registration.RegistrationClient;
import io.solvinex.client.registration.RegistrationClientImpl;
import io.solvinex.client.schedulers.GenericBackoffScheduler;
import io.solvinex.client.schedulers.WorkScheduler;
import io.solvinex.client.schedulers.WorkSchedulerImpl;
import io.solvinex.client.submit.SubmitClient;
import io.solvinex.client.submit.SubmitClientImpl;
import io.solvinex.client.submit.WorkResponseBuilder;
import io.solvinex.client.utils.EnvironmentUtils;
import io.solvinex.client.workers.Worker;
import io.solvinex.client.workers.WorkerScanner;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SolvinexClient {
    private final RegistrationClient registrationClient;
    private final PollerClient pollerClient;
    private final WorkScheduler workScheduler;
    private final SubmitClient submitClient;
    private final WorkResponseBuilder wrBuilder;
    private final ProcessClient processClient;
    private final ClientConfig clientConfig;

    /**
     * Every collaborator shares the same two factories and configuration, and the host name is
     * resolved once here for the poller. The optional properties file is loaded only when its
     * setting is present, and only after all clients have been created.
     */
    public SolvinexClient(final ClientConfig clientConfig) {
        final HttpClientFactory httpClientFactory = new HttpClientFactoryImpl(clientConfig);
        final HttpRequestFactory httpRequestFactory = new HttpRequestFactoryImpl(clientConfig);
        this.clientConfig = clientConfig;
        this.registrationClient = new RegistrationClientImpl(httpClientFactory, httpRequestFactory);
        this.processClient = new ProcessClientImpl(httpClientFactory, httpRequestFactory, clientConfig);
        this.pollerClient = new PollerClientImpl(clientConfig, getHostName(), httpClientFactory, httpRequestFactory);
        this.workScheduler = new WorkSchedulerImpl(clientConfig);
        this.submitClient = new SubmitClientImpl(httpClientFactory, httpRequestFactory, clientConfig);
        this.wrBuilder = new WorkResponseBuilder();
        System.setProperty("logging.level.io.solvinex", "INFO");

        String fileName = EnvironmentUtils.getString("solvinex.client.properties.file");
        if (fileName != null) {
            log.info("Solvinex client properties file found {}, load it now", fileName);
            EnvironmentUtils.loadProperties(fileName);
        }
    }

    /**
     * Registers the whole scanned list with the registration client in one call, then adds each
     * worker to the scheduler by name.
     */
    public void registerWorkers(String packagePath) {
        final List<Worker> workerFunctions = WorkerScanner.findWorkers(packagePath);
        // Keyed by name alone, so two scanned workers with the same name in different namespaces
        // are both registered, but only the last one reaches the scheduler.
        final Map<String, Worker> workerByQueueName = new HashMap<>();
        workerFunctions.forEach(worker -> {
            workerByQueueName.put(worker.getName(), worker);
            log.info("Registering worker {} : {}", worker.getNamespace(), worker.getName());
        });
        this.registrationClient.addWorkers(workerFunctions);
        workerByQueueName.forEach(workScheduler::addWorker);
    }

    /**
     * Wraps the function in a Worker and registers it with both clients. Any failure, including a
     * null function, is logged with its stack trace and rethrown as a RuntimeException that
     * carries only the message.
     */
    public void registerWorkerFunction(Function<Map<String, Object>, Object> workerFunction, String namespace, String name, int maxInProgress, boolean ioThread) {
        try {
            if(workerFunction == null) {
                throw new IllegalArgumentException("Worker function can't be null");
            }
            Worker worker = new Worker(null, name);
            worker.setWorkerFunction(workerFunction);
            worker.setNamespace(namespace);
            worker.setIoThread(ioThread);
            worker.setMaxInProgress(maxInProgress);
            registrationClient.addWorkers(List.of(worker));
            workScheduler.addWorker(name, worker);
        } catch (Exception e) {
            log.error("Some error occurred registering worker function : {}", e.getMessage(), e);
            throw new RuntimeException("Some error occurred registering worker function : %s".formatted(e.getMessage()));
        }

    }

    /**
     * Registers one worker at a time. If one worker fails, the workers before it stay registered
     * and the rest are skipped.
     */
    public void registerWorkers(List<Worker> workers) {
        try {
            for(Worker worker: workers) {
                registrationClient.addWorkers(List.of(worker));
                workScheduler.addWorker(worker.getName(), worker);
            }
        } catch (Exception e) {
            log.error("Some error occurred registering workers : {}", e.getMessage(), e);
            throw new RuntimeException("Some error occurred registering workers : %s".formatted(e.getMessage()));
        }

    }

    /**
     * These methods hand their arguments to the process client unchanged and return its result as
     * is.
     */
    public ProcessData runProcessSync(final ProcessRequestData processRequestData) {
        return processClient.runProcessSync(processRequestData);
    }

    public ProcessData runProcessAsync(final ProcessRequestData processRequestData) {
        return processClient.runProcessAsync(processRequestData);
    }

    public ProcessData rerun(final Long processId, final Integer version) {
        return processClient.rerun(processId, version);
    }

    public List<ProcessData> searchProcessExecutions(final ProcessSearchRequest params) {
        return processClient.searchProcessExecutions(params);
    }

    public JsonNode invokeApiMappingGet(String endpoint, String requestId, String correlationId, ApiCallType callType) {
        return processClient.invokeApiMappingGet(endpoint, requestId, correlationId, callType);
    }

    /**
     * The process client takes the payload before the request and correlation ids, so the
     * arguments are reordered here.
     */
    public JsonNode invokeApiMappingPost(String endpoint, String requestId, String correlationId, Map<String, Object> inputPayload, ApiCallType callType) {
        return processClient.invokeApiMappingPost(endpoint, inputPayload, requestId, correlationId, callType);
    }

    public ProcessData getProcessData(final Long processId, boolean includeSteps) {
        return processClient.getProcessData(processId, includeSteps);
    }

    public Map<String, Object> removeStepFromProcess(final Long processId, final Long stepId) {
        return processClient.removeStepFromProcess(processId, stepId);
    }

    public Map<String, Object> resumeWithVersion(final Long processId, final Integer version) {
        return processClient.resumeWithVersion(processId, version);
    }

    public StepData getStepData(final Long stepId) {
        return processClient.getStepData(stepId);
    }

    public ProcessDefinition getProcessDefinitionLatestOrVersion(final String namespace, final String name, final Integer version) {
        return processClient.getProcessDefinitionLatestOrVersion(namespace, name, version);
    }

    public List<ProcessDefinition> getAllProcessDefinitions() {
        return processClient.getAllProcessDefinitions();
    }

    public ProcessDefinition createNewProcessDefinition(final ProcessDefinition processDefinition) {
        return processClient.createNewProcessDefinition(processDefinition);
    }

    public ProcessDefinition updateProcessDefinition(final ProcessDefinition processDefinition) {
        return processClient.updateProcessDefinition(processDefinition);
    }

    public Object deleteProcessDefinitions(final List<ProcessDefinition> processDefinitions, final Boolean versionOnly) {
        return processClient.deleteProcessDefinitions(processDefinitions, versionOnly);
    }


    /**
     * Set after a failed poll round so the full error is logged only once. It is cleared, with an
     * info log, when a poll next succeeds.
     */
    private final AtomicBoolean pollingErrorReported = new AtomicBoolean(false);
    /**
     * Counts scheduled requests whose completion handler has not yet finished. It is raised before
     * scheduling and lowered after the response has been handed to submission.
     */
    private final AtomicInteger executingCount = new AtomicInteger(0);
    /**
     * Time of the last permits summary, used to limit that log to about once every five seconds.
     */
    private final AtomicLong lastPrinted = new AtomicLong(0);
    /**
     * One entry per registered worker, keyed by formattedWorkerId, holding the worker, its
     * semaphore and its total permit count. It is filled at the start of start().
     */
    private final ConcurrentHashMap<String, StepQueuePollState> pollStates = new ConcurrentHashMap<>();

    /**
     * Credentials are required. The method returns without polling when there are no workers or
     * when results submission is disabled; otherwise it starts the backoff scheduler, whose task
     * is a single poll round.
     */
    public void start() {
        if (!clientConfig.hasCredentials()) {
            throw new RuntimeException("Credentials not configured correctly. Auth client id and token is required.");
        }
        if (registrationClient.getWorkers() == null || registrationClient.getWorkers().isEmpty()) {
            log.error("No workers configured in this package. Will not poll for any work.");
            return;
        }
        if (!clientConfig.isEnableResultsSubmission()) {
            log.warn("Batch processing is disabled for results submission");
            return;
        }

        // Each semaphore starts full at the worker's maxInProgress, so no worker can hold more
        // than that many requests at once.
        registrationClient.getWorkers().forEach(s -> {
            final int defaultMaxSize = s.getMaxInProgress();
            pollStates.put(formattedWorkerId(s.getNamespace(), s.getName()), new StepQueuePollState(s, new Semaphore(defaultMaxSize), defaultMaxSize));
        });

        // Blocks until registration renewal succeeds, so polling never starts before that.
        renewRegistrationWithRetry(registrationClient::renewRegistration);
        // permitsZero counts roughly one-second intervals in which no worker asked for any work.
        // pollSizeZeroTime marks the last such check, or the last round that did ask for work.
        final AtomicInteger permitsZero = new AtomicInteger(0);
        final AtomicLong pollSizeZeroTime = new AtomicLong(0);
        final GenericBackoffScheduler pollingScheduler = GenericBackoffScheduler.builder("polling", () -> {
            // Permits taken this round, per worker. Each received request lowers its worker's
            // count, and whatever remains is released in the finally block.
            final ConcurrentHashMap<String, AtomicInteger> actualSizes = new ConcurrentHashMap<>();
            final List<StepSize> pollSizes = pollStates.values().stream()
                    .map((StepQueuePollState sps) -> {
                        try {
                            // batch size is capped at 5000
                            final int maxAvailable = Math.min(
                                    5000,
                                    Math.min(clientConfig.getWorkRequestBatchSize(), sps.permits().availablePermits()));
                            // The size is the smallest of 5000, the batch size and the available
                            // permits; for example, batch 100 with 30 available asks for 30. With
                            // 0 available, acquiring zero permits succeeds at once and gives a
                            // size-0 entry.
                            final boolean acquired = sps.permits().tryAcquire(maxAvailable, 250L, TimeUnit.MILLISECONDS);
                            if (!acquired) {
                                // skip this step for this round when the permits could not be acquired
                                return null;
                            }
                            // Recorded only after a successful acquire, so the finally block
                            // releases exactly what was taken.
                            actualSizes.put(formattedWorkerId(sps.worker().getNamespace(), sps.worker().getName()), new AtomicInteger(maxAvailable));
                            return new StepSize(new StepQueueNameData(0, sps.worker().getNamespace(), SolvinexConstants.StepType.WORKER, sps.worker().getName()), maxAvailable);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag and skips this worker; no permits were
                            // taken for it.
                            Thread.currentThread().interrupt();
                            return null;
                        }
                    }).filter(Objects::nonNull).toList();
            try {
                // A round is idle only when no worker got a positive size. Any positive size
                // resets the idle counter.
                if (pollSizes.stream().anyMatch(p -> p.size() > 0)) {
                    permitsZero.set(0);
                    pollSizeZeroTime.set(System.currentTimeMillis());
                } else {
                    final long currTime = System.currentTimeMillis();
                    // Idle time is counted at most once per second, so 90 counts are about a
                    // minute and a half without asking for work.
                    if (pollSizeZeroTime.get() < currTime - 1000) {

                        pollSizeZeroTime.set(currTime);
                        final int seconds = permitsZero.incrementAndGet();
                        // Only when no work is executing or awaiting submission, so every permit
                        // still held is one that work never handed back.
                        if (seconds > 90 && executingCount.get() + submitClient.submitTrackerSize() == 0) {
                            log.info("No polling for 90 seconds, will clear out permits");
                            // Puts every semaphore back to full. For example, total 10 with 0
                            // available releases 10.
                            pollStates.values().forEach(sps -> sps.permits().release(sps.totalPermits() - sps.permits().availablePermits()));
                            // Restarts the count, so another clearing needs a further 90 idle
                            // intervals.
                            permitsZero.set(0);
                        }
                    }
                }
                // Polls on every round, even when every size is zero or the list is empty.
                final List<WorkRequest> workRequests = pollerClient.poll(pollSizes);
                log.debug("Received {} work requests", workRequests.size());
                if (pollingErrorReported.get()) {
                    pollingErrorReported.set(false);
                    log.info("Polling for work resumed successfully");
                }
                for (WorkRequest workRequest : workRequests) {
                    final String stepId = formattedWorkerId(workRequest.getStepNamespace(), workRequest.getStepName());
                    // Each received request uses up one permit taken for its worker, so that
                    // permit is not released in the finally block.
                    actualSizes.get(stepId).decrementAndGet();
                    executingCount.incrementAndGet();
                    // orTimeout fails the future once the step timeout passes. The first handler
                    // builds and submits the response; the second runs even if the first throws,
                    // so executingCount always comes back down.
                    workScheduler.schedule(workRequest)
                            .orTimeout(clientConfig.getStepTimeoutMillis(), TimeUnit.MILLISECONDS)
                            .whenComplete((result, throwable) -> {
                                try {
                                    WorkResponse wr;
                                    // When a cause is present, the response is built from the
                                    // cause rather than from its wrapper.
                                    if (throwable != null) {
                                        log.error("Error executing work request {} {}", stepId, Optional.ofNullable(throwable.getMessage()).orElse(throwable.getClass().getSimpleName()));
                                        if (throwable.getCause() != null) {
                                            wr = wrBuilder.failResponse(workRequest, throwable.getCause(), clientConfig);
                                        } else {
                                            wr = wrBuilder.failResponse(workRequest, throwable, clientConfig);
                                        }
                                    } else if (result.getKeepRunning() != null &&
                                            result.getKeepRunning() &&
                                            result.getRescheduleAfterSeconds() != null &&
                                            result.getRescheduleAfterSeconds() > 0) {
                                        wr = wrBuilder.runningResponse(workRequest, result);

                                    } else {
                                        wr = wrBuilder.successResponse(workRequest, result);
                                    }
                                    // result is null on the failure path, so the start time falls
                                    // back to the current time.
                                    if (result != null) {
                                        wr.setStartedAt(result.getStartedAt());
                                    } else {
                                        wr.setStartedAt(System.currentTimeMillis());
                                    }
                                    // Copies the output into a new mutable map before adding
                                    // __workCompletedAt, so the builder's map itself is never
                                    // changed.
                                    wr.setOutput(new HashMap<>(wr.getOutput()));
                                    wr.getOutput().put("__workCompletedAt", System.currentTimeMillis());
                                    // The worker's semaphore goes along with the response; this
                                    // loop never releases permits for requests that were
                                    // delivered.
                                    submitClient.submit(wr, pollStates.get(stepId).permits());
                                } catch (Exception e) {
                                    // Fails the dependent stage; the following whenComplete still
                                    // runs.
                                    throw new RuntimeException(e);
                                }
                            }).whenComplete((ignored, throwable) -> executingCount.decrementAndGet());
                }
            } catch (Exception e) {
                // The exception is rethrown to the backoff scheduler after the finally block has
                // released the unused permits.
                log.error("Error caught during polling & executing", e);
                throw new RuntimeException(e);
            } finally {
                // Runs whether the round succeeds or fails. For example, 30 permits acquired and
                // 12 requests received releases 18.
                actualSizes.forEach((stepId, unUsedPermits) -> pollStates.get(stepId).permits().release(unUsedPermits.get()));
            }

            // Each entry shows available permits, then the amount left unused from this round
            // (null for a worker that acquired nothing), then the total.
            if (System.currentTimeMillis() - lastPrinted.get() > 5_000) {
                final String permitsSummary = pollStates.values().stream().map(s -> {
                    return s.worker().getNamespace() + ":" + s.worker().getName() + " = [" + s.permits().availablePermits() + "/" + actualSizes.get(formattedWorkerId(s.worker().getNamespace(), s.worker().getName())) + "/" + s.totalPermits() + "]";
                }).collect(Collectors.joining(", "));
                // st is the submit tracker size, and t is that plus the executing count.
                log.info("Currently running: {} st: {} t: {} - permits {}", executingCount.get(), submitClient.submitTrackerSize(), executingCount.get() + submitClient.submitTrackerSize(), permitsSummary);
                lastPrinted.set(System.currentTimeMillis());
            }
        }).initialDelayMillis(clientConfig.getInitialDelayMillis()).onError((Throwable e) -> {
            final String exceptionString = getExceptionString(e);

            if (!pollingErrorReported.get()) {
                if (exceptionString.contains("java.net.ConnectException")) {
                    log.error("Solvinex client polling error  {}", exceptionString);
                } else {
                    log.error("Solvinex client polling error ", e);
                }
            }
            pollingErrorReported.set(true);
            log.error("Solvinex client polling error continues - {}", exceptionString);
        }).build();
        pollingScheduler.start();
        log.info("Solvinex SDK started");
    }

    /**
     * Key for pollStates and actualSizes; for example, ("ns", "w") gives "ns:-#-:w".
     */
    static String formattedWorkerId(String namespace, String name) {
        return "%s:-#-:%s".formatted(namespace, name);
    }

    /**
     * Class name and message of the throwable and of its direct cause, separated by spaces and
     * ending with a trailing space. A null message is left out, and a null throwable gives an
     * empty string.
     */
    public static String getExceptionString(Throwable e) {
        if (e == null) {
            return "";
        }
        final StringBuilder builder = new StringBuilder();
        builder.append(e.getClass().getName()).append(' ');
        if (e.getMessage() != null) {
            builder.append(e.getMessage()).append(' ');
        }
        if (e.getCause() != null) {
            builder.append(e.getCause().getClass().getName()).append(' ');
            if (e.getCause().getMessage() != null) {
                builder.append(e.getCause().getMessage()).append(' ');
            }
        }
        return builder.toString();
    }

    /**
     * Runs the task until it completes without an exception, with no limit on the number of
     * attempts. An interrupt during the wait restores the interrupt flag and throws.
     */
    public static void renewRegistrationWithRetry(Runnable renewRegistrationTask) {
        int retryCount = 0;
        int delay = 1; // Initial delay in seconds
        final int maxDelay = 10; // Maximum delay in seconds

        while (true) {
            try {
                log.info("Attempting to renew registration. Retry count: {}", retryCount);

                // Attempt to renew registration
                renewRegistrationTask.run();

                log.info("Registration renewed successfully.");
                break; // Exit loop if successful

            } catch (Exception e) {
                retryCount++;
                log.error("Retry {} failed: {}:{}", retryCount, e.getClass().getSimpleName(), e.getMessage());

                try {
                    // Wait before the next attempt
                    System.out.println("Waiting for " + delay + " seconds before retrying...");
                    TimeUnit.SECONDS.sleep(delay);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt(); // Restore the interrupted status
                    throw new RuntimeException("Retry interrupted", ie);
                }

                // Increase the delay, capping it at maxDelay
                if (delay < maxDelay) {
                    delay += 2;
                    if (delay > maxDelay) {
                        delay = maxDelay;
                    }
                }
            }
        }
    }


    /**
     * Checks SOLVINEX_HOST_NAME first, then HOSTNAME and COMPUTERNAME, then the local address
     * lookup. Blank or failed lookups fall through, ending in "-".
     */
    public static String getHostName() {
        String solvinexHostName = EnvironmentUtils.getString("SOLVINEX_HOST_NAME");
        if (solvinexHostName != null && !solvinexHostName.isBlank()) {
            return solvinexHostName;
        }
        String hostname = System.getenv("HOSTNAME");
        if (hostname != null && !hostname.isBlank()) {
            return hostname;
        }
        hostname = System.getenv("COMPUTERNAME");
        if (hostname != null && !hostname.isBlank()) {
            return hostname;
        }
        try {
            hostname = InetAddress.getLocalHost().getHostName();
            if(hostname == null || hostname.isBlank()) {
                return "-";
            } else {
                return hostname;
            }
        } catch (Exception e) {
            return "-";
        }


    }
}
