package io.solvinex.client.process;

import com.fasterxml.jackson.databind.JsonNode;

import io.solvinex.api.common.ApiCallType;
import io.solvinex.api.common.ProcessActionResponseData;
import io.solvinex.api.common.ProcessData;
import io.solvinex.api.common.ProcessDefinition;
import io.solvinex.api.common.ProcessRequestData;
import io.solvinex.api.common.ProcessSearchRequest;
import io.solvinex.api.common.StepData;

import java.util.List;
import java.util.Map;

/**
 * Client contract for starting, inspecting, acting on and defining process executions and
 * definitions.
 */
public interface ProcessClient {

    ProcessData runProcessSync(ProcessRequestData processRequestData);
    ProcessData runProcessAsync(ProcessRequestData processRequestData);

    ProcessData getProcessData(Long id, boolean includeSteps);

    StepData getStepData(Long stepExecutionId);

    /**
     * Each bulk action takes a list of process ids and returns a single ProcessActionResponseData
     * for the whole batch.
     */
    ProcessActionResponseData bulkTerminate(List<Long> processIds, String reason);

    ProcessActionResponseData bulkResume(List<Long> processIds);

    ProcessActionResponseData bulkReviewed(List<Long> processIds, String reason);

    ProcessData rerun(Long processId, Integer version);

    List<ProcessData> searchProcessExecutions(ProcessSearchRequest processSearchRequest);

    /**
     * pathParams is a String in the GET form but a Map in the POST form.
     */
    JsonNode invokeApiMappingGet(String mappingName, String pathParams, String queryParams, ApiCallType apiCallType);

    JsonNode invokeApiMappingPost(String mappingName, Map<String, Object> pathParams, String queryParams,
                                  String bodyAsJson, ApiCallType apiCallType);

    Map<String, Object> removeStepFromProcess(Long stepId, Long processId);

    Map<String, Object> resumeWithVersion(Long processId, Integer version);

    ProcessDefinition getProcessDefinitionLatestOrVersion(String processName, String namespace, Integer version);

    List<ProcessDefinition> getAllProcessDefinitions();

    ProcessDefinition createNewProcessDefinition(ProcessDefinition processDefinition);

    ProcessDefinition updateProcessDefinition(ProcessDefinition processDefinition);

    /**
     * The return type is Object, so callers have to cast the result themselves.
     */
    Object deleteProcessDefinitions(List<ProcessDefinition> processDefinitionList, Boolean force);
}
