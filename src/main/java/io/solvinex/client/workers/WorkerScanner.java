/*
 * Scans classes under a package prefix with ClassGraph for methods annotated with WorkerFunction
 * and turns each into one or more Worker objects. For each method the step names come from the
 * annotation or from the property solvinex.workers.<name>.workStepNames. The annotation's own name
 * is added unless solvinex.workers.<name>.onlyCustomStepNames is true. One Worker is then built
 * per distinct name, copying namespace, ioThread and maxInProgress from the annotation. Any
 * failure, including a method with more than one parameter, stops the whole scan with a
 * RuntimeException.
 */
package io.solvinex.client.workers;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.MethodInfo;
import io.github.classgraph.ScanResult;
import io.solvinex.client.utils.EnvironmentUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WorkerScanner {
    public static List<Worker> findWorkers(String packagePrefix) {
        List<Worker> workers = new ArrayList<>();
        // ClassGraph needs annotation and method info enabled for the method-annotation queries
        // used below.
        ClassGraph classGraph = new ClassGraph()
                .enableAnnotationInfo()
                .enableMethodInfo()
                .enableClassInfo()
                .acceptPackages(packagePrefix);

        try (ScanResult scanResult = classGraph.scan()) {
            for (ClassInfo classInfo : scanResult.getClassesWithMethodAnnotation(WorkerFunction.class)) {

                List<MethodInfo> methods = classInfo
                        .getMethodInfo()
                        .stream()
                        .filter(method -> method.hasAnnotation(WorkerFunction.class))
                        .toList();

                for (MethodInfo methodInfo : methods) {
                    // Loads the declaring class and resolves the reflective Method that every
                    // Worker built from it keeps.
                    Method method = methodInfo.loadClassAndGetMethod();
                    String taskName = method.getAnnotation(WorkerFunction.class).name();
                    List<String> workStepNames = Arrays.asList(method.getAnnotation(WorkerFunction.class).workStepNames());
                    // Zero or one parameter is accepted; the exception thrown here is wrapped
                    // again by the catch below, with the package prefix.
                    if (method.getParameterTypes().length > 1) {
                        log.error(
                                "@WorkerFunction {} has more than 1 parameter. Unable to register worker",
                                taskName);
                        throw new RuntimeException("@WorkerFunction " + taskName + " has more than 1 parameter");
                    }

                    // A non-empty property replaces the annotation list entirely. For example, "
                    // a, ,b,a" gives [a, b]. The environment form is upper-cased, so for task
                    // "myTask" it is SOLVINEX_WORKERS_MYTASK_WORKSTEPNAMES.
                    String value = EnvironmentUtils.getString("solvinex.workers.%s.workStepNames".formatted(taskName));
                    if (value != null && !value.isEmpty()) {
                        workStepNames = Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).distinct().toList();
                        log.info("Enabling the worker {} with workStepNames from the env property {}", taskName, workStepNames);
                    } else {
                        log.info("Enabling the worker {} with workStepNames from worker annotation {}", taskName, workStepNames);
                    }

                    // Copied into a mutable list because both the Arrays.asList and toList results
                    // reject add.
                    workStepNames = new ArrayList<>(workStepNames);

                    Boolean onlyCustomStepNames = EnvironmentUtils.getBoolean("solvinex.workers.%s.onlyCustomStepNames".formatted(taskName));
                    // Only an explicit true skips the task name; null from a missing or
                    // non-boolean value counts as false.
                    if (!Boolean.TRUE.equals(onlyCustomStepNames)) {
                        workStepNames.add(taskName);
                    } else {
                        log.info("Worker with no step names not added as onlyCustomStepNames is active for worker %s".formatted(taskName));
                    }

                    // distinct keeps one Worker when the task name is already a step name: [a,
                    // myTask] plus myTask gives two Workers, not three.
                    workStepNames.stream().distinct().forEach(workStepName -> {
                        Worker worker = new Worker(method, workStepName);
                        worker.setNamespace(method.getAnnotation(WorkerFunction.class).namespace());
                        worker.setIoThread(method.getAnnotation(WorkerFunction.class).ioThread());
                        worker.setMaxInProgress(method.getAnnotation(WorkerFunction.class).maxInProgress());
                        workers.add(worker);
                    });
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(String.format("Error scanning package '%s' for WorkerMethods", packagePrefix), e);
        }
        log.info("Loaded the following workers: {}", workers.stream().map(Worker::getName).toList());
        return workers;
    }
}
