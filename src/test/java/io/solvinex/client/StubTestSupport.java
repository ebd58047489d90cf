/*
 * Gives test classes one SolvinexStubServer shared across classes, so processes and definitions
 * pile up between tests. config() points a client at it with matching credentials. steps and
 * define build worker-step definitions, and awaitEnd polls a process until it leaves RUNNING or 10
 * seconds pass.
 */
package io.solvinex.client;

import io.solvinex.api.common.ProcessData;
import io.solvinex.api.common.ProcessDefinition;
import io.solvinex.api.common.SolvinexConstants.ProcessStatus;
import io.solvinex.api.common.SolvinexConstants.StepType;
import io.solvinex.api.common.StepQueueNameData;
import io.solvinex.stubs.SolvinexStubServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the stand-in server once, on a free port, for every test that needs it.
 */
public abstract class StubTestSupport {
    /**
     * Set when the class is loaded, so every subclass and every test shares one server and its
     * state.
     */
    protected static final SolvinexStubServer STUB = startStub();

    private static SolvinexStubServer startStub() {
        try {
            // These credentials must match the ones config() sets, or the clients' calls would be
            // refused.
            return new SolvinexStubServer(0, "test-client", "test-token");
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new UncheckedIOException(e);
        }
    }

    protected static ClientConfig config() {
        ClientConfig config = new ClientConfig();
        config.setClientId("test-client");
        config.setAuthToken("test-token");
        config.setPort(STUB.port());
        return config;
    }

    protected static List<StepQueueNameData> steps(String namespace, String... names) {
        // Every step gets org id 0 and type WORKER, in the order the names are given.
        return Arrays.stream(names).map(name -> new StepQueueNameData(0, namespace, StepType.WORKER, name)).toList();
    }

    protected static void define(SolvinexClient client, String namespace, String name, String... stepNames) {
        client.createNewProcessDefinition(new ProcessDefinition(namespace, name, null, steps(namespace, stepNames)));
    }

    protected static ProcessData awaitEnd(SolvinexClient client, long processId) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        ProcessData process = client.getProcessData(processId, false);
        while (process.getStatus() == ProcessStatus.RUNNING && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            process = client.getProcessData(processId, false);
        }
        // After the 10-second deadline the last fetched process is returned even if still RUNNING,
        // so callers check its status themselves.
        return process;
    }
}
