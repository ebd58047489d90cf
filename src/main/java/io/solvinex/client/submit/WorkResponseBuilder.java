/*
 * Turns step outcomes into work responses that carry the request's process, step and execution
 * ids. A status is set for success, running or failure. Every step result is normalised into a
 * string-keyed output map. Scalars, strings, collections and arrays are wrapped under a single
 * key, and other objects are converted by Jackson into their property map. Failures are mapped by
 * exception type: client exceptions supply their own output, and timeouts report the configured
 * limit. Other errors become a trimmed stack trace under lastError.
 */
package io.solvinex.client.submit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.solvinex.api.common.SolvinexConstants;
import io.solvinex.api.sdk.WorkRequest;
import io.solvinex.api.sdk.WorkResponse;
import io.solvinex.client.ClientConfig;
import io.solvinex.client.schedulers.StepResult;
import io.solvinex.client.utils.ClientJacksonConfig;
import io.solvinex.client.utils.SolvinexClientException;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WorkResponseBuilder {

  private final ObjectMapper objectMapper = ClientJacksonConfig.getObjectMapper();

  /**
   * For example, 42 becomes {"result": 42} and a list becomes {"result": [...]}, while an object
   * with fields a and b becomes {"a": ..., "b": ...}.
   */
  public Map<String, Object> resultToMap(final Object object) {
    try {
      if (
          object instanceof Boolean ||
              object instanceof Byte ||
              object instanceof Character ||
              object instanceof Short ||
              object instanceof Integer ||
              object instanceof Long ||
              object instanceof Float ||
              object instanceof Double ||
              object instanceof String ||
              object instanceof Collection<?> ||
              (object != null && object.getClass().isArray())) {
        // Handle primitives and collections
        Map<String, Object> result = new HashMap<>();
        result.put("result", object);
        return result;
      } else {
        // Objects that Jackson cannot shape into a JSON object throw IllegalArgumentException,
        // which is logged and rethrown to the caller.
        return objectMapper.convertValue(object, new TypeReference<Map<String, Object>>() {
        });
      }
    } catch (IllegalArgumentException e) {
      log.error("Error converting response", e);
      throw e;
    }
  }

  public WorkResponse failResponse(WorkRequest workRequest, Throwable throwable,
      ClientConfig clientConfig) {
    Throwable context = throwable;

    // Only one level of InvocationTargetException is unwrapped here; a CompletionException wrapper
    // is handled later by the peeling step.
    if (context instanceof InvocationTargetException) {
      context = context.getCause() != null ? context.getCause() : context;
    }

    final Map<String, Object> output;
    if (context instanceof SolvinexClientException clientException) {
      output = clientException.getErrorOutput();
    } else if (context instanceof TimeoutException) {
      // Wrapped in a HashMap because Map.of is immutable and the output may need to be modified
      // later.
      output = new HashMap<>(Map
          .of("lastError", "Operation timed out based on client settings of %s ms".formatted(
              clientConfig.getStepTimeoutMillis())));
    } else { // general exception, should "peel it"
      // Any other exception, including a CompletionException, is reduced to text by the peeling
      // step below.
      output = new HashMap<>(Map.of("lastError", tryPeelIrrelevantExceptions(context)));
    }

    return WorkResponse.builder().processId(workRequest.getProcessId()).stepId(workRequest
        .getStepId()).stepExecutionId(workRequest.getStepExecutionId()).output(output).status(
        SolvinexConstants.StepStatus.FAILED).build();
  }

  private String tryPeelIrrelevantExceptions(final Throwable context) {
    if (context == null) {
      return "No exception context available.";
    }

    try {
      // First, unwrap CompletionException -> InvocationTargetException -> actual cause
      Throwable actual = context;
      // Unwraps at most CompletionException, then InvocationTargetException; any other wrapper is
      // reported as is.
      if (context instanceof CompletionException cei) {
        if (cei.getCause() != null) {
          actual = cei.getCause();
          if (actual instanceof InvocationTargetException ite) {
            if (ite.getCause() != null) {
              actual = ite.getCause();
            }
          }
        }
      }
      StringBuilder sb = new StringBuilder();
      // Only the chosen throwable's message and frames are written; its causes and suppressed
      // exceptions are left out.
      sb.append(actual.toString()).append(System.lineSeparator());
      for (StackTraceElement frame : actual.getStackTrace()) {
        sb.append("\tat ").append(frame).append(System.lineSeparator());
        // Stops after the scheduler's runStep frame, keeping that frame but dropping the framework
        // frames beneath it; if the frame never appears, the whole trace is kept.
        if ("io.solvinex.client.schedulers.WorkSchedulerImpl".equals(frame.getClassName())
            && "runStep".equals(frame.getMethodName())) {
          break;
        }
      }

      return sb.toString();
    } catch (Exception e) {
      log.error("Unable to parse the error - SDK issue and needs Solvinex team attention", e);
      return "Unable to parse the exception due to potential SDK issue";
    }
  }

  public WorkResponse successResponse(WorkRequest workRequest, StepResult stepResult) {
    // Produces a COMPLETED response; a null result goes to the Jackson conversion branch rather
    // than being wrapped.
    Map<String, Object> output = resultToMap(stepResult.getResult());

    return WorkResponse.builder().processId(workRequest.getProcessId()).stepId(workRequest
        .getStepId()).stepExecutionId(workRequest.getStepExecutionId()).output(output).status(
        SolvinexConstants.StepStatus.COMPLETED).build();
  }

  public WorkResponse runningResponse(WorkRequest workRequest, StepResult stepResult) {
    Map<String, Object> output = resultToMap(stepResult.getResult());
    // Same shape as the success response but with RUNNING status, and it carries the step's
    // requested delay before it is run again.
    return WorkResponse.builder().processId(workRequest.getProcessId()).stepId(workRequest
        .getStepId()).stepExecutionId(workRequest.getStepExecutionId()).rescheduleAfterSeconds(
        stepResult.getRescheduleAfterSeconds()).output(output)
        .status(SolvinexConstants.StepStatus.RUNNING).build();
  }


}
