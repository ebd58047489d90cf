/*
 * Checks how WorkResponseBuilder turns a failure or a method's return value into a WorkResponse.
 * Each failure is passed wrapped in the exception types that a reflective or asynchronous call
 * produces, and the tests check which layer supplies the output.
 */
package io.solvinex.client.submit;

import io.solvinex.api.common.SolvinexConstants.StepStatus;
import io.solvinex.api.sdk.WorkRequest;
import io.solvinex.api.sdk.WorkResponse;
import io.solvinex.client.ClientConfig;
import io.solvinex.client.utils.SolvinexClientException;

import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkResponseBuilderTest {
    private final WorkResponseBuilder builder = new WorkResponseBuilder();
    /**
     * The first three numbers are the process, step and step-execution ids, which the failure
     * response must copy, as checked below.
     */
    private final WorkRequest request = new WorkRequest(1L, 2L, 3L, "default", "step", Map.of());
    private final ClientConfig config = new ClientConfig();

    @Test
    void failResponseTakesTheOutputFromTheKindOfFailure() {
        Map<String, Object> errorOutput = Map.of("message", "bad input", "code", 42);
        // The SolvinexClientException's own map becomes the output unchanged, so the builder looks
        // through the reflective wrapper.
        WorkResponse own = builder.failResponse(request,
                new InvocationTargetException(new SolvinexClientException(errorOutput)), config);
        assertEquals(errorOutput, own.getOutput());
        assertEquals(StepStatus.FAILED, own.getStatus());
        assertEquals(List.of(1L, 2L, 3L), List.of(own.getProcessId(), own.getStepId(), own.getStepExecutionId()));

        // A timeout's output names the configured limit: with 250 the message ends in "250 ms".
        config.setStepTimeoutMillis(250);
        assertEquals("Operation timed out based on client settings of 250 ms",
                builder.failResponse(request, new TimeoutException(), config).getOutput().get("lastError"));

        // Two wrappers are peeled off, so lastError begins with the innermost exception's text
        // rather than that of CompletionException or InvocationTargetException. The startsWith
        // check allows more text to follow.
        String lastError = (String) builder.failResponse(request,
                new CompletionException(new InvocationTargetException(new IllegalStateException("boom"))), config)
                .getOutput().get("lastError");
        assertTrue(lastError.startsWith("java.lang.IllegalStateException: boom"), lastError);
    }

    @Test
    void resultToMapWrapsPlainValuesAndSpreadsObjects() {
        // Numbers and lists go under the single key "result", while a record such as Pair(1, "x")
        // is spread into its components, giving a=1 and b="x".
        assertEquals(Map.of("result", 5), builder.resultToMap(5));
        assertEquals(Map.of("result", List.of("a")), builder.resultToMap(List.of("a")));
        assertEquals(Map.of("a", 1, "b", "x"), builder.resultToMap(new Pair(1, "x")));
    }

    record Pair(int a, String b) {
    }
}
