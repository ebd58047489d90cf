package io.solvinex.api.common;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A version of a process: its worker steps, run in order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProcessDefinition {
    private String namespace;
    private String name;
    private Integer version;
    private List<StepQueueNameData> steps;
}
