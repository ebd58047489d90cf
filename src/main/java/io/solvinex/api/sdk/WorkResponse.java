package io.solvinex.api.sdk;

import io.solvinex.api.common.SolvinexConstants;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The result of one work request; rescheduleAfterSeconds goes with the RUNNING status.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WorkResponse {
    private Long processId;
    private Long stepId;
    private Long stepExecutionId;
    private SolvinexConstants.StepStatus status;
    private Map<String, Object> output;
    private Integer rescheduleAfterSeconds;
    private Long startedAt;
}
