/*
 * Contract for fetching pending work requests given current step queue sizes.
 */
package io.solvinex.client.poller;

import io.solvinex.api.common.StepSize;
import io.solvinex.api.sdk.WorkRequest;

import java.util.List;

public interface PollerClient {

    List<WorkRequest> poll(List<StepSize> stepQueueSizes);

}
