/*
 * Runs each work request on the worker registered for its step name and returns the outcome as a
 * future StepResult. schedule looks up the worker, then runs runStep on a fixed-size pool when the
 * worker reports isIoThread, or on a new virtual thread otherwise. runStep either applies the
 * worker's function to the input map or reflectively calls its method, converting the input map to
 * the method's first parameter type with Jackson. getStepResult then normalizes whatever comes
 * back.
 */
package io.solvinex.client.schedulers;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.solvinex.api.sdk.WorkRequest;
import io.solvinex.client.ClientConfig;
import io.solvinex.client.utils.ClientJacksonConfig;
import io.solvinex.client.workers.Worker;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WorkSchedulerImpl implements WorkScheduler {
    /**
     * Set on the executing thread just before the worker code runs, so that code can read the full
     * request it is handling.
     */
    public static final ThreadLocal<WorkRequest> threadLocalWorkRequest = new ThreadLocal<>();

    private final ExecutorService vtExecutorService = Executors.newVirtualThreadPerTaskExecutor();
    private final ObjectMapper objectMapper = ClientJacksonConfig.getObjectMapper();
    private final ExecutorService regularExecutorService;
    private final Map<String, Worker> workers = new ConcurrentHashMap<>();

    public WorkSchedulerImpl(ClientConfig clientConfig) {
        // Pool size comes from the client configuration and bounds how many isIoThread workers run
        // at once.
        this.regularExecutorService = Executors.newFixedThreadPool(clientConfig.getFixedThreadPoolSize());
    }

    public void addWorker(String workerStepName, Worker worker) {
        // A second registration under the same step name is rejected rather than replacing the
        // first worker.
        if (workers.containsKey(workerStepName)) throw new RuntimeException("Worker " + workerStepName + " already exists");
        workers.put(workerStepName, worker);
    }

    @Override
    public CompletableFuture<StepResult> schedule(WorkRequest workRequest) {
        log.debug("Got the following WorkRequest: {}", workRequest);
        // Unknown step names fail synchronously with an exception instead of returning a failed
        // future.
        if(!workers.containsKey(workRequest.getStepName())) {
            log.error("Received a task ({}) that I cannot process. This is likely a bug.", workRequest.getStepName());
            throw new IllegalStateException("No worker found for step '%s'".formatted(workRequest.getStepName()));
        }
        final Worker worker = workers.get(workRequest.getStepName());
        Supplier<StepResult> stepResultSupplier = () -> runStep(worker, workRequest);
        if(worker.isIoThread()) {
            return CompletableFuture.supplyAsync(stepResultSupplier, regularExecutorService);
        } else {
            return CompletableFuture.supplyAsync(stepResultSupplier, vtExecutorService);
        }
    }

    /**
     * SneakyThrows lets reflective and constructor exceptions escape unchecked, so supplyAsync
     * completes the future exceptionally with them.
     */
    @SneakyThrows
    private StepResult runStep(Worker worker, WorkRequest workRequest) {
        long startedAt = System.currentTimeMillis();
        // A worker function takes precedence; the reflective method path below is used only when
        // it is null.
        if (worker.getWorkerFunction() != null) {
            threadLocalWorkRequest.set(workRequest);
            Object result = worker.getWorkerFunction().apply(workRequest.getInputParam());
            return getStepResult(result, startedAt);
        }
        Method method = worker.getExecutionMethod();

        // Get the target instance (this)
        Object workerInstance;
        if (worker.getBeanInstance() != null) {
            workerInstance = worker.getBeanInstance();
        } else {
            // Create a new instance of the containing class if not a bean
            Class<?> declaringClass = method.getDeclaringClass();
            // Without a bean, a fresh instance is built through the no-argument constructor on
            // every call, so such classes need that constructor and keep no instance state between
            // requests.
            workerInstance = declaringClass.getDeclaredConstructor().newInstance();
        }

        Optional<Object> param = tryConvertMapToFirstParam(workRequest.getInputParam(), method);
        threadLocalWorkRequest.set(workRequest);
        // With no parameters, or when conversion yields null, the method is invoked with no
        // arguments.
        Object result = param.isPresent()? method.invoke(workerInstance, param.get()) : method.invoke(workerInstance);
        return getStepResult(result, startedAt);
    }

    private static StepResult getStepResult(Object result, long startedAt) {
        // A null result becomes an empty map. A StepResult returned by the worker passes through
        // with its own startedAt. Anything else is wrapped with the measured start time and null
        // keepRunning and rescheduleAfterSeconds.
        if (result == null) result = new HashMap<>();
        if(result instanceof StepResult sr) return sr;
        return new StepResult(startedAt, result, null, null);
    }

    private Optional<Object> tryConvertMapToFirstParam(Map<String, Object> inputParam, Method method) {
        // Only the first parameter is filled; convertValue maps the input map onto that type, for
        // example keys matching a bean's properties.
        if(method.getParameterTypes().length == 0) return Optional.empty();
        Class<?> parameterType = method.getParameterTypes()[0];
        return Optional.ofNullable(objectMapper.convertValue(inputParam, parameterType));
    }
}
