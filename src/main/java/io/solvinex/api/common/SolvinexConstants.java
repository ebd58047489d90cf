package io.solvinex.api.common;

public final class SolvinexConstants {

    public enum StepType {
        WORKER
    }

    public enum StepStatus {
        RUNNING, COMPLETED, FAILED
    }

    public enum ProcessStatus {
        RUNNING, COMPLETED, FAILED, TERMINATED, REVIEWED
    }

    /**
     * Whether the caller waited for the process to end (SYNC) or not (ASYNC).
     */
    public enum ProcessType {
        SYNC, ASYNC
    }

    /**
     * What started the process: a client's run request or an API-mapping call.
     */
    public enum TriggerType {
        CLIENT, API_MAPPING
    }

    private SolvinexConstants() {
    }
}
