package io.solvinex.api.common;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answer to a bulk action: how many processes it changed, and a message for each id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProcessActionResponseData {
    private int count;
    private Map<Long, String> messages;
}
