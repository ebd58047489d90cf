package io.solvinex.api.sdk;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One run of a step, handed to a worker by a poll.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WorkRequest {
    private Long processId;
    private Long stepId;
    private Long stepExecutionId;
    private String stepNamespace;
    private String stepName;
    private Map<String, Object> inputParam;
}
