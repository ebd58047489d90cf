/*
 * Exercises the process-level calls of SolvinexClient against a shared SolvinexStubServer.
 * startWorkers starts one client for all tests, with an "inc" worker that adds one to n and a
 * "fail" worker that always throws, and defines incTwice (inc, inc) and parked. Because the client
 * and the server state are shared, each test picks out its own processes by a request id of its
 * own, such as "search" or "bulk". The expected version numbers hold only because each test
 * defines names that no other test uses.
 */
package io.solvinex.client;

import com.fasterxml.jackson.databind.JsonNode;

import io.solvinex.api.common.ApiCallType;
import io.solvinex.api.common.ProcessActionResponseData;
import io.solvinex.api.common.ProcessData;
import io.solvinex.api.common.ProcessDefinition;
import io.solvinex.api.common.ProcessRequestData;
import io.solvinex.api.common.ProcessSearchRequest;
import io.solvinex.api.common.SolvinexConstants.ProcessStatus;
import io.solvinex.api.common.SolvinexConstants.ProcessType;
import io.solvinex.api.common.SolvinexConstants.StepStatus;
import io.solvinex.api.common.StepData;
import io.solvinex.client.http.HttpClientFactoryImpl;
import io.solvinex.client.http.HttpRequestFactoryImpl;
import io.solvinex.client.process.ProcessClientImpl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProcessJobsTest extends StubTestSupport {
    /**
     * Shared by every test and set only in startWorkers, so the workers registered there serve all
     * processes run here.
     */
    private static SolvinexClient client;

    /**
     * Workers for "inc" (n + 1) and "fail"; nothing works on "parkedStep", so a process there
     * stays RUNNING.
     */
    @BeforeAll
    static void startWorkers() {
        client = new SolvinexClient(config());
        // A missing n counts as 0, and the Number cast accepts any numeric type. Through incTwice,
        // an input of n=1 becomes 2 and then 3.
        client.registerWorkerFunction(in -> Map.of("n", ((Number) in.getOrDefault("n", 0)).intValue() + 1), "default", "inc", 10, false);
        client.registerWorkerFunction(in -> {
            // Makes any process that reaches a "fail" step end FAILED, which resumeWithVersion
            // relies on.
            throw new IllegalStateException("step failed");
        }, "default", "fail", 10, false);
        // The workers are registered before start so that the started client serves inc and fail.
        client.start();
        define(client, "default", "incTwice", "inc", "inc");
        define(client, "default", "parked", "parkedStep");
    }

    private static ProcessRequestData request(String name, int n, String requestId) {
        // The null version runs the latest definition. The correlation id is always "correlation",
        // so tests tell their runs apart by requestId.
        return new ProcessRequestData("default", name, null, requestId, "correlation", Map.of("n", n));
    }

    private static ProcessStatus status(long processId) {
        // Passes false so that only the status is fetched, without the steps.
        return client.getProcessData(processId, false).getStatus();
    }

    private static List<Long> ids(List<ProcessData> processes) {
        return processes.stream().map(ProcessData::getProcessId).toList();
    }

    @Test
    void runProcessSyncReturnsTheEndedProcess() {
        // Traced: n=1, the first inc gives 2, the second gives 3, and the synchronous call returns
        // only after both steps.
        ProcessData process = client.runProcessSync(request("incTwice", 1, "sync"));
        assertEquals(ProcessStatus.COMPLETED, process.getStatus());
        assertEquals(3, process.getOutput().get("n"));
    }

    @Test
    void runProcessAsyncReturnsTheProcessWhileItRuns() throws Exception {
        ProcessData process = client.runProcessAsync(request("incTwice", 1, "async"));
        // The asynchronous call returns before any step has run, so the status is still RUNNING.
        // awaitEnd then polls until the output n=3 is there.
        assertEquals(ProcessStatus.RUNNING, process.getStatus());
        assertEquals(ProcessType.ASYNC, process.getProcessType());
        assertEquals(3, awaitEnd(client, process.getProcessId()).getOutput().get("n"));
    }

    @Test
    void getProcessDataIncludesTheStepsOnlyWhenAsked() {
        long processId = client.runProcessSync(request("incTwice", 1, "data")).getProcessId();
        // Without the flag the steps come back null. With it they come back in run order, one
        // entry per inc step.
        assertNull(client.getProcessData(processId, false).getSteps());
        assertEquals(List.of("inc", "inc"), client.getProcessData(processId, true).getSteps().stream().map(StepData::getName).toList());
    }

    @Test
    void getStepDataReturnsOneStep() {
        long processId = client.runProcessSync(request("incTwice", 1, "step")).getProcessId();
        StepData first = client.getStepData(client.getProcessData(processId, true).getSteps().getFirst().getStepId());
        assertEquals(StepStatus.COMPLETED, first.getStatus());
        // The first step gets the process input unchanged ({n=1}) and outputs n=2, which becomes
        // the input of the second step.
        assertEquals(Map.of("n", 1), first.getInput());
        assertEquals(2, first.getOutput().get("n"));
    }

    @Test
    void rerunStartsANewRunWithTheSameInput() throws Exception {
        ProcessData first = client.runProcessSync(request("incTwice", 5, "rerun"));
        // The rerun gets a new process id but keeps the request id "rerun" and the input n=5, so
        // it ends at 7.
        ProcessData again = client.rerun(first.getProcessId(), null);
        assertNotEquals(first.getProcessId(), again.getProcessId());
        assertEquals("rerun", again.getRequestId());
        assertEquals(7, awaitEnd(client, again.getProcessId()).getOutput().get("n"));
    }

    @Test
    void searchProcessExecutionsKeepsTheProcessesThatMatchEveryFilter() {
        long completed = client.runProcessSync(request("incTwice", 1, "search")).getProcessId();
        long running = client.runProcessAsync(request("parked", 1, "search")).getProcessId();
        ProcessSearchRequest search = new ProcessSearchRequest();
        // "unused" matches no process, so only the two runs of this test match, and they are
        // expected in the order they were created.
        search.setRequestIds(List.of("search", "unused"));
        assertEquals(List.of(completed, running), ids(client.searchProcessExecutions(search)));

        // Filters must all match: of the two "search" processes only the parked one is RUNNING,
        // and none is FAILED.
        search.setStatuses(List.of(ProcessStatus.RUNNING, ProcessStatus.FAILED));
        assertEquals(List.of(running), ids(client.searchProcessExecutions(search)));

        search.setStatuses(null);
        // With statuses cleared, the two matches stay in creation order. Offset 1 skips the
        // completed one, and limit 1 returns only the running one.
        search.setOffset(1);
        search.setLimit(1);
        assertEquals(List.of(running), ids(client.searchProcessExecutions(search)));
    }

    @Test
    void invokeApiMappingGetRunsTheEndpointsDefinition() {
        // No input is sent, so inc starts from the default n=0 and ends at 2. The process reports
        // API_MAPPING as its trigger and the given request id.
        JsonNode process = client.invokeApiMappingGet("incTwice", "api-get", "correlation", ApiCallType.SYNC);
        assertEquals("COMPLETED", process.get("status").asText());
        assertEquals("API_MAPPING", process.get("triggerType").asText());
        assertEquals("api-get", process.get("requestId").asText());
        assertEquals(2, process.get("output").get("n").asInt());
    }

    @Test
    void invokeApiMappingPostRunsTheEndpointsDefinitionOnTheBody() {
        JsonNode process = client.invokeApiMappingPost("incTwice", "api-post", null, Map.of("n", 5), ApiCallType.SYNC);
        assertEquals(7, process.get("output").get("n").asInt());
        // Body {n=5} gives 5, 6, 7. The second call reuses the request id with ASYNC and returns
        // while the process is still RUNNING.
        assertEquals("RUNNING", client.invokeApiMappingPost("incTwice", "api-post", null, Map.of("n", 5), ApiCallType.ASYNC).get("status").asText());
    }

    @Test
    void removeStepFromProcessDropsTheStepAndItsWork() {
        // A parked process keeps its only step queued, since no worker serves parkedStep. Removing
        // the step reports removedQueuedWork true and leaves an empty step list.
        long processId = client.runProcessAsync(request("parked", 1, "remove")).getProcessId();
        long stepId = client.getProcessData(processId, true).getSteps().getFirst().getStepId();
        Map<String, Object> removed = client.removeStepFromProcess(processId, stepId);
        assertEquals(true, removed.get("removedQueuedWork"));
        assertEquals(List.of(), client.getProcessData(processId, true).getSteps());
    }

    @Test
    void resumeWithVersionGoesOnUnderThatVersionFromTheFailedStep() throws Exception {
        // flaky version 1 runs inc and then fail, so n=1 becomes 2 and the process ends FAILED.
        define(client, "default", "flaky", "inc", "fail");
        ProcessData failed = client.runProcessSync(request("flaky", 1, "resume"));
        assertEquals(ProcessStatus.FAILED, failed.getStatus());
        // The update stores version 2 (inc, inc), which works only because no other test defines
        // flaky.
        client.updateProcessDefinition(new ProcessDefinition("default", "flaky", null, steps("default", "inc", "inc")));

        // Resuming under version 2 runs inc again in the failed position: input 1 gives 2 and then
        // 3, and the process reports version 2.
        assertEquals("RUNNING", client.resumeWithVersion(failed.getProcessId(), 2).get("status"));
        ProcessData resumed = awaitEnd(client, failed.getProcessId());
        assertEquals(ProcessStatus.COMPLETED, resumed.getStatus());
        assertEquals(2, resumed.getVersion());
        assertEquals(3, resumed.getOutput().get("n"));
    }

    @Test
    void bulkActionsChangeOnlyTheProcessesTheyCanActOn() {
        ClientConfig config = config();
        // The bulk calls are made through a ProcessClientImpl built from the same config, so it
        // reaches the same server as the shared client.
        ProcessClientImpl processClient = new ProcessClientImpl(new HttpClientFactoryImpl(config), new HttpRequestFactoryImpl(config), config);
        long parked = client.runProcessAsync(request("parked", 1, "bulk")).getProcessId();
        long completed = client.runProcessSync(request("incTwice", 1, "bulk")).getProcessId();

        // Only the running parked process can be terminated, so the count is 1. The messages map
        // still has an entry for both ids.
        ProcessActionResponseData terminated = processClient.bulkTerminate(List.of(parked, completed), "stop");
        assertEquals(1, terminated.getCount());
        assertEquals(2, terminated.getMessages().size());
        assertEquals(ProcessStatus.TERMINATED, status(parked));

        // Only the terminated process resumes, so the count is 1 and parked is RUNNING again.
        assertEquals(1, processClient.bulkResume(List.of(parked, completed)).getCount());
        assertEquals(ProcessStatus.RUNNING, status(parked));

        // Terminates parked again, with a null reason, so that bulkReviewed has a terminated
        // process to act on.
        processClient.bulkTerminate(List.of(parked), null);
        // bulkReviewed moves only parked to REVIEWED; the completed process keeps COMPLETED.
        assertEquals(1, processClient.bulkReviewed(List.of(parked, completed), "seen").getCount());
        assertEquals(ProcessStatus.REVIEWED, status(parked));
        assertEquals(ProcessStatus.COMPLETED, status(completed));
    }

    @Test
    void processDefinitionsAreCreatedVersionedListedAndDeleted() {
        // The create gives version 1 and the update version 2. A null version then reads the
        // latest (two steps), while version 1 keeps one step.
        assertEquals(1, client.createNewProcessDefinition(new ProcessDefinition("defs", "lifecycle", null, steps("defs", "a"))).getVersion());
        assertEquals(2, client.updateProcessDefinition(new ProcessDefinition("defs", "lifecycle", null, steps("defs", "a", "b"))).getVersion());
        assertEquals(2, client.getProcessDefinitionLatestOrVersion("defs", "lifecycle", null).getSteps().size());
        assertEquals(1, client.getProcessDefinitionLatestOrVersion("defs", "lifecycle", 1).getSteps().size());
        assertTrue(client.getAllProcessDefinitions().stream().anyMatch(d -> d.getName().equals("lifecycle") && d.getVersion() == 2));

        // After version 2 is deleted, the latest is 1 again. Deleting with a null version then
        // leaves no version to look up, so the lookup throws.
        client.deleteProcessDefinitions(List.of(new ProcessDefinition("defs", "lifecycle", 2, null)), true);
        assertEquals(1, client.getProcessDefinitionLatestOrVersion("defs", "lifecycle", null).getVersion());
        client.deleteProcessDefinitions(List.of(new ProcessDefinition("defs", "lifecycle", null, null)), false);
        assertThrows(RuntimeException.class, () -> client.getProcessDefinitionLatestOrVersion("defs", "lifecycle", null));
    }

    @Test
    void unknownProcessesAndBadDefinitionsFailWithTheirMessage() {
        // The unknown id comes back as an UnsupportedOperationException whose message holds the id
        // with no digit grouping.
        assertTrue(assertThrows(UnsupportedOperationException.class, () -> client.getProcessData(999_999L, true))
                .getMessage().contains("Unknown process 999999"));
        assertEquals("Process name cannot be null or empty",
                assertThrows(RuntimeException.class, () -> client.getProcessDefinitionLatestOrVersion("default", null, null)).getMessage());
        // Creating incTwice a second time fails with "already exists"; only
        // updateProcessDefinition adds versions to an existing name.
        assertTrue(assertThrows(RuntimeException.class, () -> client.createNewProcessDefinition(
                new ProcessDefinition("default", "incTwice", null, steps("default", "inc")))).getMessage().contains("already exists"));
    }
}
