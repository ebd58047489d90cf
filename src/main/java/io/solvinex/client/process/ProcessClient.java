/*
 * Declares the client-side operations on processes and process definitions. These cover starting a
 * process synchronously or asynchronously, reading process and step data, and bulk terminate,
 * resume and review actions over lists of process ids. They also cover rerunning or resuming at a
 * given version, searching executions, and calling API mappings by endpoint with a raw JsonNode
 * result. Process definitions can be created, listed, updated and deleted. The interface carries
 * no behaviour of its own; implementations decide how each call reaches the server.
 */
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

public interface ProcessClient {

    ProcessData runProcessSync(ProcessRequestData processRequestData);
    ProcessData runProcessAsync(ProcessRequestData processRequestData);

    ProcessData getProcessData(Long processId, boolean includeSteps);

    StepData getStepData(Long stepId);

    ProcessActionResponseData bulkTerminate(List<Long> processIds, String reason);

    ProcessActionResponseData bulkResume(List<Long> processIds);

    ProcessActionResponseData bulkReviewed(List<Long> processIds, String reason);

    ProcessData rerun(Long processId, Integer version);

    List<ProcessData> searchProcessExecutions(ProcessSearchRequest processSearchRequest);

    JsonNode invokeApiMappingGet(String endpoint, String id, String correlationId, ApiCallType apiCallType);

    JsonNode invokeApiMappingPost(String endpoint, Map<String, Object> input, String id,
                                  String correlationId, ApiCallType apiCallType);

    Map<String, Object> removeStepFromProcess(Long processId, Long stepId);

    Map<String, Object> resumeWithVersion(Long processId, Integer version);

    ProcessDefinition getProcessDefinitionLatestOrVersion(String namespace, String name, Integer version);

    List<ProcessDefinition> getAllProcessDefinitions();

    ProcessDefinition createNewProcessDefinition(ProcessDefinition processDefinition);

    ProcessDefinition updateProcessDefinition(ProcessDefinition processDefinition);

    Object deleteProcessDefinitions(List<ProcessDefinition> processDefinitions, Boolean versionOnly);
}
