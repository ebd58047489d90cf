package io.solvinex.api.common;

/**
 * Names one step queue: a worker step of a namespace.
 */
public record StepQueueNameData(long orgId, String namespace, SolvinexConstants.StepType stepType, String name) {
}
