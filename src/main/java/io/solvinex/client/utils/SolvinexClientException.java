/*
 * Unchecked exception that carries an error-output map; its message is the map's "message" entry,
 * or "No message" when that key is absent.
 */
package io.solvinex.client.utils;

import java.util.Map;

import lombok.Getter;

@Getter
public class SolvinexClientException extends RuntimeException {
    private final Map<String, Object> errorOutput;

    public SolvinexClientException(Map<String, Object> errorOutput) {
        super(errorOutput.getOrDefault("message", "No message").toString());
        this.errorOutput = errorOutput;
    }
}
