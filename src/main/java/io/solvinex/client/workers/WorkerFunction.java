/*
 * Runtime-visible method annotation marking a worker entry point; the scanner reads its name,
 * namespace, maxInProgress, ioThread and workStepNames to build one Worker per step name.
 */
package io.solvinex.client.workers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface WorkerFunction {
    String name();

    String namespace() default "default";

    int maxInProgress() default 10;

    String maxInProgressExpression() default "";

    boolean ioThread() default false;

    String[] workStepNames() default {};

}
