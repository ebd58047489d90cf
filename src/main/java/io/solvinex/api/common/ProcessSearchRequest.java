package io.solvinex.api.common;

import java.util.List;

import lombok.Data;

/**
 * Filters of a process search; null filters and a zero limit or offset are not sent.
 */
@Data
public class ProcessSearchRequest {
    private Long startTimeEpoch;
    private Long endTimeEpoch;
    private String namespace;
    private List<SolvinexConstants.ProcessType> processTypes;
    private List<SolvinexConstants.TriggerType> triggerTypes;
    private List<String> names;
    private List<Long> processIds;
    private List<String> correlationIds;
    private List<String> requestIds;
    private List<SolvinexConstants.ProcessStatus> statuses;
    private int limit;
    private int offset;
}
