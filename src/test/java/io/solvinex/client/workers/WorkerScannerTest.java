/*
 * Checks how WorkerScanner turns annotated methods in a package into named workers, one per step
 * name. It also checks how two system properties keyed by the worker's name change those names.
 * clearSettings removes both properties after each test so that one test's settings do not leak
 * into the next.
 */
package io.solvinex.client.workers;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkerScannerTest {
    private static final String STEP_NAMES = "solvinex.workers.sampleDescribe.workStepNames";
    private static final String ONLY_CUSTOM = "solvinex.workers.sampleDescribe.onlyCustomStepNames";

    @AfterEach
    void clearSettings() {
        System.clearProperty(STEP_NAMES);
        System.clearProperty(ONLY_CUSTOM);
    }

    /**
     * Only workers whose execution method is describe are kept, and their names are listed in scan
     * order.
     */
    private static List<String> describeStepNames() {
        return WorkerScanner.findWorkers("io.solvinex.client.workers.sample").stream()
                .filter(w -> w.getExecutionMethod().getName().equals("describe"))
                .map(Worker::getName).toList();
    }

    @Test
    void stepNamesAreTheAnnotationListPlusTheName() {
        // The annotation's workStepNames come first, and the annotated name is added last.
        assertEquals(List.of("sampleExplain", "sampleDescribe"), describeStepNames());
    }

    @Test
    void theWorkStepNamesSettingReplacesTheAnnotationList() {
        // " x, ,y,x" gives x and y: entries are trimmed, the blank one is dropped and the repeat
        // removed. They replace sampleExplain instead of joining it.
        System.setProperty(STEP_NAMES, " x, ,y,x");
        assertEquals(List.of("x", "y", "sampleDescribe"), describeStepNames());

        System.setProperty(ONLY_CUSTOM, "true");
        // With onlyCustomStepNames set, the annotated name sampleDescribe is no longer added.
        assertEquals(List.of("x", "y"), describeStepNames());
    }

    @Test
    void aMethodWithTwoParametersFailsTheScan() {
        // The scan wraps the failure, so the parameter-count message is read from the cause.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> WorkerScanner.findWorkers("io.solvinex.client.workers.broken"));
        assertTrue(e.getCause().getMessage().contains("brokenTwoParameters has more than 1 parameter"));
    }
}
