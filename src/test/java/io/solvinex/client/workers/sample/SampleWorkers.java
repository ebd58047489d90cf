/*
 * Annotated methods that WorkerScannerTest scans from this package: add takes a record input,
 * while describe takes no input and lists an extra step name, sampleExplain.
 */
package io.solvinex.client.workers.sample;

import io.solvinex.client.workers.WorkerFunction;

import java.util.Map;

public class SampleWorkers {

    public record Numbers(int a, int b) {
    }

    @WorkerFunction(name = "sampleAdd", namespace = "sample")
    public Map<String, Object> add(Numbers numbers) {
        return Map.of("sum", numbers.a() + numbers.b());
    }

    @WorkerFunction(name = "sampleDescribe", namespace = "sample", workStepNames = {"sampleExplain"})
    public String describe() {
        return "described";
    }
}
