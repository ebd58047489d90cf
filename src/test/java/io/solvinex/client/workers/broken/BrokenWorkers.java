/*
 * A worker method with two parameters, which the scan in WorkerScannerTest is expected to reject.
 */
package io.solvinex.client.workers.broken;

import io.solvinex.client.workers.WorkerFunction;

public class BrokenWorkers {

    @WorkerFunction(name = "brokenTwoParameters")
    public String join(String first, String second) {
        return first + second;
    }
}
