package io.solvinex.api.common;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A request to run a process definition; a null version takes the latest.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProcessRequestData {
    private String namespace;
    private String name;
    private Integer version;
    private String requestId;
    private String correlationId;
    private Map<String, Object> input;
}
