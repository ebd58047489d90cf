package io.solvinex.api.common;

/**
 * How many requests of one step queue a poll may take.
 */
public record StepSize(StepQueueNameData stepQueueNameData, int size) {
}
