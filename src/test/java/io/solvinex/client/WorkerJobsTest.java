/*
 * Exercises how workers are registered, run and reported. Each test builds its own client against
 * the shared SolvinexStubServer, registers workers mostly in the workerJobs namespace, starts it,
 * and runs one-step processes through runOneStep. The tests cover scanning a package, registering
 * a lambda or a prebuilt Worker, start without workers or credentials, how thrown errors and
 * timeouts are reported, rescheduling through StepResult, the thread and context a worker runs
 * with, and a cap on work in progress.
 */
package io.solvinex.client;

import io.solvinex.api.common.ProcessData;
import io.solvinex.api.common.ProcessRequestData;
import io.solvinex.api.common.SolvinexConstants.ProcessStatus;
import io.solvinex.client.schedulers.StepResult;
import io.solvinex.client.utils.SolvinexClientException;
import io.solvinex.client.workers.Worker;
import io.solvinex.client.workers.sample.SampleWorkers;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkerJobsTest extends StubTestSupport {
    /**
     * Keeps these steps and definitions apart from the "default" ones that ProcessJobsTest defines
     * on the same server.
     */
    private static final String NS = "workerJobs";

    /**
     * Defines "<step>Flow" with that one step and runs it synchronously with null request and
     * correlation ids. A second define of the same name would fail, so each test uses step names
     * no other test uses.
     */
    private static ProcessData runOneStep(SolvinexClient client, String step, Map<String, Object> input) {
        define(client, NS, step + "Flow", step);
        return client.runProcessSync(new ProcessRequestData(NS, step + "Flow", null, null, null, input));
    }

    @Test
    void registerWorkersByPackageRunsTheScannedWorkerUnderItsConfiguredStepName(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("client.properties");
        // Maps the scanned worker sampleAdd to the step name sampleSum.
        Files.writeString(file, "solvinex.workers.sampleAdd.workStepNames=sampleSum\n");
        System.setProperty("solvinex.client.properties.file", file.toString());
        SolvinexClient client;
        try {
            client = new SolvinexClient(config());
        } finally {
            // The property is cleared right after construction, so the file has to be read by the
            // constructor. Clearing it keeps it from leaking into other tests.
            System.clearProperty("solvinex.client.properties.file");
        }
        client.registerWorkers("io.solvinex.client.workers.sample");
        client.start();

        define(client, "sample", "sumFlow", "sampleSum");
        // The sampleSum step gets a=2 and b=3 and returns sum 5.
        ProcessData process = client.runProcessSync(new ProcessRequestData("sample", "sumFlow", null, null, null, Map.of("a", 2, "b", 3)));
        assertEquals(ProcessStatus.COMPLETED, process.getStatus());
        assertEquals(5, process.getOutput().get("sum"));
    }

    @Test
    void registerWorkerFunctionRunsTheLambdaAndRefusesNull() {
        SolvinexClient client = new SolvinexClient(config());
        // A null function is refused before anything is registered.
        assertThrows(RuntimeException.class, () -> client.registerWorkerFunction(null, NS, "nullFunction", 1, false));
        // The fourth argument caps this worker at 5 at a time. "hello" has length 5.
        client.registerWorkerFunction(in -> Map.of("length", in.get("text").toString().length()), NS, "length", 5, false);
        client.start();
        assertEquals(5, runOneStep(client, "length", Map.of("text", "hello")).getOutput().get("length"));
    }

    @Test
    void registerWorkersTakesWorkersBuiltByTheCaller() throws Exception {
        // Builds the Worker from SampleWorkers.add under the step name listAdd, then sets its
        // namespace to NS so it serves listAdd there. 3 + 4 gives 7.
        Worker worker = new Worker(SampleWorkers.class.getMethod("add", SampleWorkers.Numbers.class), "listAdd");
        worker.setNamespace(NS);
        SolvinexClient client = new SolvinexClient(config());
        client.registerWorkers(List.of(worker));
        client.start();
        assertEquals(7, runOneStep(client, "listAdd", Map.of("a", 3, "b", 4)).getOutput().get("sum"));
    }

    @Test
    void startNeedsCredentialsAndReturnsAtOnceWithoutWorkers() {
        ClientConfig config = config();
        // Nothing listens on port 1, so this client could reach no server.
        config.setBaseUrl("http://localhost:1");
        SolvinexClient client = new SolvinexClient(config);
        // With workers it would retry registering with nothing listening, and never return.
        assertTimeoutPreemptively(Duration.ofSeconds(5), client::start);

        // With no token, hasCredentials is false. start then throws "Credentials not configured",
        // and building a new client from this config throws IllegalArgumentException.
        config.setAuthToken(null);
        assertTrue(assertThrows(RuntimeException.class, client::start).getMessage().startsWith("Credentials not configured"));
        assertThrows(IllegalArgumentException.class, () -> new SolvinexClient(config));
    }

    @Test
    void failuresAreSubmittedAsFailedWithTheirOutput() {
        ClientConfig config = config();
        // Gives every step 500 ms, which the 3000 ms sleep of "slow" overruns.
        config.setStepTimeoutMillis(500);
        SolvinexClient client = new SolvinexClient(config);
        client.registerWorkerFunction(in -> {
            throw new IllegalStateException("boom");
        }, NS, "throws", 1, false);
        client.registerWorkerFunction(in -> {
            // The map given to SolvinexClientException becomes the step output as it is, so
            // "message" and "code" show up in the process output.
            throw new SolvinexClientException(Map.of("message", "bad input", "code", 42));
        }, NS, "refuses", 1, false);
        client.registerWorkerFunction(in -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            return Map.of();
        }, NS, "slow", 1, false);
        client.start();

        ProcessData thrown = runOneStep(client, "throws", Map.of());
        assertEquals(ProcessStatus.FAILED, thrown.getStatus());
        // lastError starts with the exception's toString. It holds WorkSchedulerImpl.runStep stack
        // frames but no AsyncSupply frames.
        String lastError = (String) thrown.getOutput().get("lastError");
        assertTrue(lastError.startsWith("java.lang.IllegalStateException: boom"), lastError);
        assertTrue(lastError.contains("WorkSchedulerImpl.runStep") && !lastError.contains("AsyncSupply"), lastError);

        ProcessData refused = runOneStep(client, "refuses", Map.of());
        assertEquals(ProcessStatus.FAILED, refused.getStatus());
        assertEquals("bad input", refused.getOutput().get("message"));
        assertEquals(42, refused.getOutput().get("code"));

        ProcessData slow = runOneStep(client, "slow", Map.of());
        assertEquals(ProcessStatus.FAILED, slow.getStatus());
        // The timeout message quotes the configured 500 ms.
        assertEquals("Operation timed out based on client settings of 500 ms", slow.getOutput().get("lastError"));
    }

    @Test
    void aStepResultWithKeepRunningIsRunAgainAfterItsDelay() {
        AtomicInteger runs = new AtomicInteger();
        SolvinexClient client = new SolvinexClient(config());
        // The first run returns a StepResult with true and 1, and the second returns round 2.
        // Output round 2, exactly two runs and at least 1000 ms elapsed mean the step ran again
        // only after a one-second delay.
        client.registerWorkerFunction(in -> runs.incrementAndGet() == 1
                ? new StepResult(System.currentTimeMillis(), Map.of("round", 1), true, 1)
                : Map.of("round", 2), NS, "again", 1, false);
        client.start();

        long started = System.currentTimeMillis();
        ProcessData process = runOneStep(client, "again", Map.of());
        assertEquals(ProcessStatus.COMPLETED, process.getStatus());
        assertEquals(2, process.getOutput().get("round"));
        assertEquals(2, runs.get());
        assertTrue(System.currentTimeMillis() - started >= 1000);
    }

    @Test
    void workersSeeTheirWorkRequestAndRunOnTheirKindOfThread() {
        SolvinexClient client = new SolvinexClient(config());
        // WorkContext.currentWorkRequest gives the WorkRequest being run on this thread. With
        // false as the last argument the worker is expected on a virtual thread.
        client.registerWorkerFunction(in -> Map.of("step", WorkContext.currentWorkRequest().getStepName(),
                "processId", WorkContext.currentWorkRequest().getProcessId(),
                "virtual", Thread.currentThread().isVirtual()), NS, "context", 1, false);
        // With true as the last argument the worker is expected on a platform thread.
        client.registerWorkerFunction(in -> Map.of("virtual", Thread.currentThread().isVirtual()), NS, "io", 1, true);
        client.start();

        ProcessData process = runOneStep(client, "context", Map.of());
        assertEquals("context", process.getOutput().get("step"));
        assertEquals(process.getProcessId(), ((Number) process.getOutput().get("processId")).longValue());
        assertEquals(true, process.getOutput().get("virtual"));
        assertFalse((Boolean) runOneStep(client, "io", Map.of()).getOutput().get("virtual"));
    }

    @Test
    void maxInProgressStillHoldsWhenWorkRunsPastTheNinetySecondIdleRefill() throws Exception {
        AtomicInteger running = new AtomicInteger();
        // running counts the calls in progress, and most keeps the highest count seen.
        AtomicInteger most = new AtomicInteger();
        CountDownLatch finish = new CountDownLatch(1);
        SolvinexClient client = new SolvinexClient(config());
        // Each call blocks until finish is released, so the first run holds its only permit for
        // the whole sleep.
        client.registerWorkerFunction(in -> {
            most.accumulateAndGet(running.incrementAndGet(), Math::max);
            try {
                finish.await();
            } catch (InterruptedException ignored) {
            }
            running.decrementAndGet();
            return Map.of();
        }, NS, "long", 1, false);
        client.start();
        define(client, NS, "longFlow", "long");
        ProcessRequestData request = new ProcessRequestData(NS, "longFlow", null, null, null, Map.of());
        // Two processes are queued for a worker capped at one at a time.
        long first = client.runProcessAsync(request).getProcessId();
        long second = client.runProcessAsync(request).getProcessId();

        // The 100-second wait outlasts the 90-second mark in the test name. A peak of 1 shows the
        // second run never started while the first was blocked.
        Thread.sleep(100_000);
        assertEquals(1, most.get());
        // Releasing the latch lets the first run end, after which the second run starts, so both
        // processes complete.
        finish.countDown();
        assertEquals(ProcessStatus.COMPLETED, awaitEnd(client, first).getStatus());
        assertEquals(ProcessStatus.COMPLETED, awaitEnd(client, second).getStatus());
    }
}
