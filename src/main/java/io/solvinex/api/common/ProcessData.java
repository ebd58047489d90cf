/*
 * Holds one process run as the client receives it: its ids, definition name and version, status,
 * how it was started, its input and output maps, and its steps, which can be null when they were
 * not asked for.
 */
package io.solvinex.api.common;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ProcessData {
    private Long processId;
    private String namespace;
    private String name;
    private Integer version;
    private String requestId;
    private String correlationId;
    private SolvinexConstants.ProcessStatus status;
    private SolvinexConstants.ProcessType processType;
    private SolvinexConstants.TriggerType triggerType;
    private Map<String, Object> input;
    private Map<String, Object> output;
    private List<StepData> steps;
    /**
     * Epoch millis.
     */
    private Long createdAt;
}
