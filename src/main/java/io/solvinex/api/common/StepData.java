/*
 * Carries one step of a process: its ids, the step namespace and name, its status, and the input
 * and output maps it ran with.
 */
package io.solvinex.api.common;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class StepData {
    private Long stepId;
    private Long processId;
    private String namespace;
    private String name;
    private SolvinexConstants.StepStatus status;
    private Map<String, Object> input;
    private Map<String, Object> output;
}
