/*
 * Gives worker code the work request the scheduler has bound to the current thread.
 */
package io.solvinex.client;

import io.solvinex.api.sdk.WorkRequest;
import io.solvinex.client.schedulers.WorkSchedulerImpl;

public class WorkContext {
    public static WorkRequest currentWorkRequest() {
        return WorkSchedulerImpl.threadLocalWorkRequest.get();
    }
}
