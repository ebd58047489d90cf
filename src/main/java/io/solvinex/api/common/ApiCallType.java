/*
 * Chooses whether an API-mapping call waits for its process to end.
 */
package io.solvinex.api.common;

public enum ApiCallType {
    SYNC, ASYNC
}
