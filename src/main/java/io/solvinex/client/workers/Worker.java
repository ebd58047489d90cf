/*
 * Holds one registered worker: the reflected method to run, the step name it answers to, and
 * per-worker settings. Name and method are fixed when it is built; namespace, in-progress limit,
 * I/O-thread flag and worker function can be set afterwards and start as "default", 10, false and
 * null.
 */
package io.solvinex.client.workers;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.Function;

import lombok.Getter;

@Getter
public class Worker {
    private final Method executionMethod;
    /**
     * One annotated method can give several Workers, one per step name, so this is not always the
     * annotation's name.
     */
    private final String name;
    private String namespace = "default";
    private int maxInProgress = 10;
    private boolean ioThread = false;
    private Function<Map<String, Object>, Object> workerFunction;
    private Object beanInstance;

    public Worker(Method executionMethod, String name) {
        this.executionMethod = executionMethod;
        this.name = name;

    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setMaxInProgress(int maxInProgress) {
        this.maxInProgress = maxInProgress;
    }

    public void setIoThread(boolean ioThread) {
        this.ioThread = ioThread;
    }

    public void setWorkerFunction(Function<Map<String, Object>, Object> workerFunction) {
        this.workerFunction = workerFunction;
    }

}
