/*
 * Lombok @Data gives a constructor over all four final fields, plus getters, equals and toString.
 */
package io.solvinex.client.schedulers;

import lombok.Data;

@Data
public final class StepResult {
    private final Long startedAt;
    private final Object result;
    private final Boolean keepRunning;
    private final Integer rescheduleAfterSeconds;
}
