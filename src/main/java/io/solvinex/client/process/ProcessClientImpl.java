/*
 * Wraps the Solvinex server's process REST API in blocking calls. Each public method turns its
 * arguments into a query-parameter map and, where needed, a JSON body, then asks the
 * HttpRequestFactory for a GET, POST, PUT or DELETE request. It sends that request with the single
 * HttpClient built in the constructor and maps a 200 response body back to a typed object through
 * the shared ObjectMapper. Any other status, and any I/O or parsing error inside the send block,
 * comes out as an unchecked exception carrying the response body or error message. Process runs
 * use api/process/, search uses api/stats/process/search, mapped calls use api/call/ and
 * definitions use api/processDefinitions.
 */
package io.solvinex.client.process;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.solvinex.api.common.ApiCallType;
import io.solvinex.api.common.ProcessActionResponseData;
import io.solvinex.api.common.ProcessData;
import io.solvinex.api.common.ProcessDefinition;
import io.solvinex.api.common.ProcessRequestData;
import io.solvinex.api.common.ProcessSearchRequest;
import io.solvinex.api.common.StepData;
import io.solvinex.client.ClientConfig;
import io.solvinex.client.http.HttpClientFactory;
import io.solvinex.client.http.HttpRequestFactory;
import io.solvinex.client.utils.ClientJacksonConfig;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * Client for running and managing processes and process definitions on the Solvinex server.
 */
@Slf4j
public class ProcessClientImpl implements ProcessClient {

    // Process Run End Points

    /**
     * base path of the process endpoints
     */
    private static final String RUN_PROCESS_REQUEST_URL = "api/process/";
    /**
     * objectMapper instance used to serialize requests and deserialize responses
     */
    private final ObjectMapper objectMapper = ClientJacksonConfig.getObjectMapper();
    /**
     * config object
     */
    private final ClientConfig clientConfig;
    /**
     * Required HttpClient to make Rest request
     */
    private final HttpClient httpClient;
    /**
     * create customized  HttpRequest
     */
    private final HttpRequestFactory httpRequestFactory;
    /**
     * generic object to read response body to entity
     */
    private final TypeReference<ProcessData> processDataRef = new TypeReference<>() {
    };
    /**
     * TypeReference for a JSON array of ProcessData, used by searchProcessExecutions; the
     * anonymous subclass keeps the generic List element type that a plain List.class would erase,
     * so each array entry is bound to ProcessData rather than a map.
     */
    private final TypeReference<List<ProcessData>> listOfProcessData = new TypeReference<>() {
    };
    /**
     * TypeReference for a JSON object read as a String-keyed map, used by resumeWithVersion and
     * removeStepFromProcess, so nested objects in the response come back as maps and arrays as
     * lists instead of typed classes.
     */
    private final TypeReference<Map<String, Object>> mapTypeReference = new TypeReference<>() {
    };

    /**
     * Constructs the ProcessClientImpl class.
     *
     * @param httpClientFactory The factory to create the HTTP client used for making requests.
     * @param httpRequestFactory The factory to create HTTP request objects for making API calls.
     * @param clientConfig The configuration for the client.
     */
    public ProcessClientImpl(final HttpClientFactory httpClientFactory, final HttpRequestFactory httpRequestFactory, final ClientConfig clientConfig) {
        // Stored for the clientId query parameter that runProcessSync, runProcessAsync,
        // bulkResume, bulkReviewed and rerun attach to their requests.
        this.clientConfig = clientConfig;
        // The HttpClient is created once here and reused by every request this instance sends, so
        // whatever the factory configures applies to all of them.
        this.httpClient = httpClientFactory.create();
        this.httpRequestFactory = httpRequestFactory;
    }

    @Override
    @SneakyThrows
    public ProcessData runProcessSync(final ProcessRequestData request) {
        // serialize body
        var jsonBody = objectMapper.writeValueAsString(request);

        // param map for query param
        final Map<String, Object> params = new HashMap<>();
        // HashMap accepts a null client id here; how a null value is encoded is left to the
        // request factory.
        params.put("clientId", clientConfig.getClientId());
        // RUN_PROCESS_REQUEST_URL ends in a slash, so the suffix joins directly and the path
        // becomes api/process/runSync.
        var runProcessRequest = httpRequestFactory.createPostRequest(RUN_PROCESS_REQUEST_URL + "runSync", params, jsonBody);

        // run request
        try {
            // send blocks the calling thread until the whole response body has been read into a
            // String.
            final HttpResponse<String> response = httpClient.send(runProcessRequest, HttpResponse.BodyHandlers.ofString());
            // Only status 200 counts as success, so a 201 or 204 also fails. This exception is
            // caught by the catch below, so the caller sees one RuntimeException with the message
            // 'Some error occurred running process request : Invalid process run request <body>'.
            if (response.statusCode() != 200) {
                throw new RuntimeException("Invalid process run request " + response.body());
            }
            return objectMapper.readValue(response.body(), processDataRef);
        } catch (Exception e) {
            // Only the message is carried over and no cause is attached; an InterruptedException
            // from send also lands in this catch.
            throw new RuntimeException("Some error occurred running process request : " + e.getMessage());
        }
    }

    /**
     * Same flow as runProcessSync against api/process/runAsync, and it also expects a ProcessData
     * body back; it differs in raising UnsupportedOperationException for both a non-200 status and
     * any send or parse error.
     */
    @Override
    @SneakyThrows
    public ProcessData runProcessAsync(final ProcessRequestData request) {
        // serialize body
        var jsonBody = objectMapper.writeValueAsString(request);

        // param map for query param
        final Map<String, Object> params = new HashMap<>();
        params.put("clientId", clientConfig.getClientId());
        var runProcessRequest = httpRequestFactory.createPostRequest(RUN_PROCESS_REQUEST_URL + "runAsync", params, jsonBody);

        // run request
        try {
            final HttpResponse<String> response = httpClient.send(runProcessRequest, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                // Caught by the catch below and rewrapped, so the final message nests this one
                // after 'Some error occurred running process request : '.
                throw new UnsupportedOperationException("Invalid process run request " + response.body());
            }
            return objectMapper.readValue(response.body(), processDataRef);
        } catch (Exception e) {
            throw new UnsupportedOperationException("Some error occurred running process request : " + e.getMessage());
        }
    }

    /**
     * Both ids are checked before any request is built, so a null argument fails fast with
     * IllegalArgumentException outside the try and is not rewrapped.
     */
    @Override
    @SneakyThrows
    public Map<String, Object> resumeWithVersion(final Long processId, final Integer version) {
        if (processId == null) {
            throw new IllegalArgumentException("Process ID cannot be null");
        } else if (version == null) {
            throw new IllegalArgumentException("Version cannot be null");
        }

        // Constructing the URL with properly formatted query parameters
        final String url = String.format(RUN_PROCESS_REQUEST_URL + "resumeWithVersion?processId=%s&version=%s", processId, version);
        // The query is written into the path itself and the params map is empty; for processId 42
        // and version 3 the path is api/process/resumeWithVersion?processId=42&version=3, sent
        // with an empty-string body.
        final HttpRequest postRequest = httpRequestFactory.createPostRequest(url, Map.of(), "");

        try {
            final HttpResponse<String> response = httpClient.send(postRequest, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                return objectMapper.readValue(response.body(), mapTypeReference);
            } else {
                throw new UnsupportedOperationException("Failed to resume with version for processes: " + response.body());
            }
        } catch (Exception e) {
            throw new UnsupportedOperationException("Error occurred while resume with version for processes: " + e.getMessage());
        }
    }

    /**
     * Follows the resumeWithVersion pattern, but the step id travels under the query name step:
     * processId 42 and stepId 7 give api/process/removeStepIdFromProcess?processId=42&step=7.
     */
    @Override
    @SneakyThrows
    public Map<String, Object> removeStepFromProcess(final Long processId, final Long stepId) {
        if (processId == null) {
            throw new IllegalArgumentException("Process ID cannot be null");
        } else if (stepId == null) {
            throw new IllegalArgumentException("Step ID cannot be null");
        }

        // Constructing the URL with properly formatted query parameters
        final String url = String.format(RUN_PROCESS_REQUEST_URL + "removeStepIdFromProcess?processId=%s&step=%s", processId, stepId);
        final HttpRequest postRequest = httpRequestFactory.createPostRequest(url, Map.of(), "");

        try {
            final HttpResponse<String> response = httpClient.send(postRequest, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                return objectMapper.readValue(response.body(), mapTypeReference);
            } else {
                throw new UnsupportedOperationException("Failed to remove step from processes: " + response.body());
            }
        } catch (Exception e) {
            throw new UnsupportedOperationException("Error occurred while removing step from processes: " + e.getMessage());
        }
    }

    /**
     * Fetches one process with a GET; the %d format needs a non-null integral value, which the
     * null check guarantees before formatting.
     */
    @Override
    @SneakyThrows
    public ProcessData getProcessData(final Long processId, final boolean includeSteps) {
        if (processId == null) {
            throw new IllegalArgumentException("Process ID cannot be null");
        }

        // For processId 7 the path becomes api/process/context/7.
        String url = String.format(RUN_PROCESS_REQUEST_URL + "context/%d", processId);

        Map<String, Object> params = new HashMap<>();
        // includeSteps is a primitive boolean, so false is sent explicitly rather than left out.
        params.put("includeSteps", includeSteps);
        var getProcessRecordRequest = httpRequestFactory.createGetRequest(url, params);

        try {
            HttpResponse<String> response = httpClient.send(getProcessRecordRequest, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                // Reads with ProcessData.class rather than processDataRef; both resolve to the
                // same non-generic type.
                return objectMapper.readValue(response.body(), ProcessData.class);
            } else {
                throw new UnsupportedOperationException("Failed to fetch process record: " + response.body());
            }
        } catch (Exception e) {
            throw new UnsupportedOperationException("Error occurred while fetching process record: " + e.getMessage());
        }
    }

    /**
     * Mirrors getProcessData for a single step on api/process/stepContext/{id}, with an empty
     * query-parameter map.
     */
    @Override
    @SneakyThrows
    public StepData getStepData(final Long stepId) {
        if (stepId == null) {
            throw new IllegalArgumentException("Step ID cannot be null");
        }

        String url = String.format(RUN_PROCESS_REQUEST_URL + "stepContext/%d", stepId);

        Map<String, Object> params = new HashMap<>();
        var getStepRecordRequest = httpRequestFactory.createGetRequest(url, params);

        try {
            HttpResponse<String> response = httpClient.send(getStepRecordRequest, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                return objectMapper.readValue(response.body(), StepData.class);
            } else {
                throw new UnsupportedOperationException("Failed to fetch step record: " + response.body());
            }
        } catch (Exception e) {
            throw new UnsupportedOperationException("Error occurred while fetching step record: " + e.getMessage());
        }
    }

    /**
     * Sends the id list as a JSON array body, e.g. [1,2,3], to api/process/bulkTerminate; of the
     * three bulk calls, only this one attaches no clientId.
     */
    @Override
    @SneakyThrows
    public ProcessActionResponseData bulkTerminate(List<Long> processIds, String reason) {
        // Serialize the processIds list to a JSON body
        String jsonBody = objectMapper.writeValueAsString(processIds);

        // Param map for query param
        final Map<String, Object> params = new HashMap<>();
        // A null or empty reason leaves the parameter out entirely instead of sending an empty
        // value.
        if (reason != null && !reason.isEmpty()) {
            params.put("reason", reason);
        }

        // Create the HTTP request
        var bulkTerminateRequest = httpRequestFactory.createPostRequest(
                RUN_PROCESS_REQUEST_URL + "bulkTerminate",
                params,
                jsonBody
        );

        try {
            // Send the HTTP request and process the response
            HttpResponse<String> response = httpClient.send(bulkTerminateRequest, HttpResponse.BodyHandlers.ofString());

            // ProcessActionResponseData is the result type shared by bulkTerminate, bulkResume and
            // bulkReviewed.
            if (response.statusCode() == 200) {
                // Deserialize the response body into a ProcessActionResponseData object
                return objectMapper.readValue(response.body(), ProcessActionResponseData.class);
            } else {
                throw new UnsupportedOperationException("Failed to terminate processes: " + response.body());
            }
        } catch (Exception e) {
            throw new UnsupportedOperationException("Error occurred while terminating processes: " + e.getMessage());
        }
    }

    /**
     * Same JSON array body as bulkTerminate, sent with clientId and no reason to
     * api/process/bulkResume.
     */
    @Override
    @SneakyThrows
    public ProcessActionResponseData bulkResume(final List<Long> processIds) {
        String jsonBody = objectMapper.writeValueAsString(processIds);

        final Map<String, Object> params = new HashMap<>();
        params.put("clientId", clientConfig.getClientId());

        var bulkResumeRequest = httpRequestFactory.createPostRequest(
                RUN_PROCESS_REQUEST_URL + "bulkResume",
                params,
                jsonBody
        );

        try {
            HttpResponse<String> response = httpClient.send(bulkResumeRequest, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                return objectMapper.readValue(response.body(), ProcessActionResponseData.class);
            } else {
                throw new UnsupportedOperationException("Failed to resume processes: " + response.body());
            }
        } catch (Exception e) {
            throw new UnsupportedOperationException("Error occurred while resuming processes: " + e.getMessage());
        }
    }

    @Override
    @SneakyThrows
    public ProcessActionResponseData bulkReviewed(final List<Long> processIds, String reason) {
        // Serialized before the try, so a serialization failure escapes unwrapped through
        // @SneakyThrows.
        String jsonBody = objectMapper.writeValueAsString(processIds);

        final Map<String, Object> params = new HashMap<>();
        // clientId is put unconditionally here, while reason below is added only when non-empty.
        params.put("clientId", clientConfig.getClientId());

        if (reason != null && !reason.isEmpty()) {
            params.put("reason", reason);
        }

        var bulkReviewedRequest = httpRequestFactory.createPostRequest(
                RUN_PROCESS_REQUEST_URL + "bulkReviewed",
                params,
                jsonBody
        );

        try {
            HttpResponse<String> response = httpClient.send(bulkReviewedRequest, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                return objectMapper.readValue(response.body(), ProcessActionResponseData.class);
            } else {
                throw new UnsupportedOperationException("Failed to mark processes as reviewed: " + response.body());
            }
        } catch (Exception e) {
            throw new UnsupportedOperationException("Error occurred while marking processes as reviewed: " + e.getMessage());
        }
    }

    /**
     * Everything travels as query parameters, and the body handed to the factory is null, so what
     * goes on the wire depends on how createPostRequest treats a null body; version is omitted
     * when null.
     */
    @Override
    @SneakyThrows
    public ProcessData rerun(final Long processId, final Integer version) {
        final Map<String, Object> params = new HashMap<>();
        params.put("clientId", clientConfig.getClientId());
        params.put("processId", processId);

        if (version != null) {
            params.put("version", version);
        }

        // Use POST for rerun
        final HttpRequest rerunRequest = httpRequestFactory.createPostRequest(RUN_PROCESS_REQUEST_URL + "rerun", params, null);

        try {
            final HttpResponse<String> response = httpClient.send(rerunRequest, HttpResponse.BodyHandlers.ofString());

            // This IllegalArgumentException is caught by the last catch below, so callers get a
            // RuntimeException with the message 'Unexpected error during rerun process: Failed to
            // rerun process. HTTP Status: ...' and this exception as its cause.
            if (response.statusCode() != 200) {
                throw new IllegalArgumentException(
                        "Failed to rerun process. HTTP Status: " + response.statusCode() +
                                ", Response: " + response.body()
                );
            }

            return objectMapper.readValue(response.body(), processDataRef);
        } catch (IOException e) {
            // Catch order matters: IOException and InterruptedException must come before
            // Exception, or the compiler rejects them as unreachable.
            throw new RuntimeException("Error while reading the response: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag before wrapping, so code higher up can still
            // see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Thread was interrupted during HTTP request: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new RuntimeException("Unexpected error during rerun process: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a GET to api/stats/process/search, adding only the filters that are set; params
     * itself must be non-null, since its getters are called before any try.
     */
    @Override
    @SneakyThrows
    public List<ProcessData> searchProcessExecutions(final ProcessSearchRequest params) {
        final Map<String, Object> queryParams = new HashMap<>();

        if (params.getStartTimeEpoch() != null) {
            queryParams.put("startTimeEpoch", params.getStartTimeEpoch());
        }

        if (params.getEndTimeEpoch() != null) {
            queryParams.put("endTimeEpoch", params.getEndTimeEpoch());
        }

        if (params.getNamespace() != null) {
            queryParams.put("namespace", params.getNamespace());
        }

        if (params.getProcessTypes() != null) {
            // Enum filters are sent by constant name, comma-joined, so two constants A and B
            // become 'A,B'; an empty list joins to an empty string, which is still sent.
            queryParams.put("processTypes", String.join(",", params.getProcessTypes().stream().map(Enum::name).toList()));
        }

        if (params.getTriggerTypes() != null) {
            queryParams.put("triggerTypes", String.join(",", params.getTriggerTypes().stream().map(Enum::name).toList()));
        }

        if (params.getNames() != null) {
            queryParams.put("names", String.join(",", params.getNames()));
        }

        if (params.getProcessIds() != null) {
            // Numeric ids are turned into strings first, so [5, 9] becomes '5,9'.
            queryParams.put("processIds", params.getProcessIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
        }

        if (params.getCorrelationIds() != null) {
            queryParams.put("correlationIds", String.join(",", params.getCorrelationIds()));
        }

        if (params.getRequestIds() != null) {
            queryParams.put("requestIds", String.join(",", params.getRequestIds()));
        }

        if (params.getStatuses() != null) {
            queryParams.put("statuses", String.join(",", params.getStatuses().stream().map(Enum::name).toList()));
        }

        // Zero stands for not set for limit and offset, so an explicit 0 is never sent.
        if (params.getLimit() != 0) {
            queryParams.put("limit", params.getLimit());
        }

        if (params.getOffset() != 0) {
            queryParams.put("offset", params.getOffset());
        }

        // Create the GET request
        final HttpRequest searchRequest = httpRequestFactory.createGetRequest("api/stats/process/search", queryParams);

        try {
            final HttpResponse<String> response = httpClient.send(searchRequest, HttpResponse.BodyHandlers.ofString());

            // Caught by the final catch like in rerun, so it surfaces as a RuntimeException
            // prefixed 'Unexpected error during search process stats: '.
            if (response.statusCode() != 200) {
                throw new IllegalArgumentException(
                        "Failed to search process stats. HTTP Status: " + response.statusCode() +
                                ", Response: " + response.body()
                );
            }

            // The body must be a JSON array; listOfProcessData keeps the element type so each
            // entry becomes a ProcessData.
            return objectMapper.readValue(response.body(), listOfProcessData);
        } catch (IOException e) {
            throw new RuntimeException("Error while reading the response: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Thread was interrupted during HTTP request: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new RuntimeException("Unexpected error during search process stats: " + e.getMessage(), e);
        }
    }

    /**
     * Calls a mapped API by concatenating endpoint directly after api/call/, and returns a raw
     * JsonNode tree so any response shape is accepted without a target class.
     */
    @Override
    @SneakyThrows
    public JsonNode invokeApiMappingGet(final String endpoint, final String id, final String correlationId, final ApiCallType apiCallType) {
        final Map<String, Object> queryParams = new HashMap<>();

        if (id != null) {
            queryParams.put("id", id);
        }

        if (correlationId != null) {
            queryParams.put("correlationId", correlationId);
        }

        // A null apiCallType falls back to ASYNC, so this parameter is present on each request
        // this method sends.
        queryParams.put("apiCallType", apiCallType != null ? apiCallType.name() : ApiCallType.ASYNC.name());

        // Create the GET request
        final HttpRequest processGetRequest = httpRequestFactory.createGetRequest("api/call/" + endpoint, queryParams);

        try {
            final HttpResponse<String> response = httpClient.send(processGetRequest, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw new IllegalArgumentException(
                        "Failed to process GET request. HTTP Status: " + response.statusCode() +
                                ", Response: " + response.body()
                );
            }

            return objectMapper.readValue(response.body(), JsonNode.class);
        } catch (IOException e) {
            throw new RuntimeException("Error while reading the response: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Thread was interrupted during HTTP request: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new RuntimeException("Unexpected error during process GET: " + e.getMessage(), e);
        }
    }

    @Override
    @SneakyThrows
    public JsonNode invokeApiMappingPost(final String endpoint, final Map<String, Object> input, final String id, final String correlationId, final ApiCallType apiCallType) {
        final Map<String, Object> queryParams = new HashMap<>();

        if (id != null) {
            queryParams.put("id", id);
        }

        if (correlationId != null) {
            queryParams.put("correlationId", correlationId);
        }

        queryParams.put("apiCallType", apiCallType != null ? apiCallType.name() : ApiCallType.ASYNC.name());

        // Create the POST request
        final HttpRequest processPostRequest = httpRequestFactory.createPostRequest("api/call/" + endpoint, queryParams, objectMapper.writeValueAsString(input));

        try {
            final HttpResponse<String> response = httpClient.send(processPostRequest, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw new IllegalArgumentException(
                        "Failed to process POST request. HTTP Status: " + response.statusCode() +
                                ", Response: " + response.body()
                );
            }

            return objectMapper.readValue(response.body(), JsonNode.class);
        } catch (IOException e) {
            throw new RuntimeException("Error while reading the response: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Thread was interrupted during HTTP request: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new RuntimeException("Unexpected error during process POST: " + e.getMessage(), e);
        }
    }

    /**
     * The whole body sits inside the try, so even the name check's exception is rewrapped, and
     * callers get a RuntimeException carrying only the original message, with no cause.
     */
    @Override
    public ProcessDefinition getProcessDefinitionLatestOrVersion(String namespace, final String name, final Integer version) {
        try {
            // A null namespace falls back to 'default'; version becomes a query parameter only
            // when given.
            if (namespace == null) {
                namespace = "default";
            }
            final Map<String, Object> queryParams = new HashMap<>();
            if(version != null) {
                queryParams.put("version", version);
            }

            // Checked after the namespace and version handling; an empty name would otherwise
            // produce a path ending in a slash, such as api/processDefinitions/default/.
            if (name == null || name.isEmpty()) {
                throw new RuntimeException("Process name cannot be null or empty");
            }

            // namespace and name are concatenated as given: a null namespace with name 'billing'
            // gives api/processDefinitions/default/billing.
            final String endpoint = "api/processDefinitions/" + namespace + "/" + name;

            final HttpRequest request = httpRequestFactory.createGetRequest(endpoint, queryParams);

            final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw new IllegalArgumentException(
                        "Failed to process getProcessDefinitionLatestOrVersion request. HTTP Status: " + response.statusCode() +
                                ", Response: " + response.body()
                );
            }

            return objectMapper.readValue(response.body(), ProcessDefinition.class);
        } catch (Exception exception) {
            throw new RuntimeException(exception.getMessage());
        }
    }

    /**
     * GETs the full list with an empty parameter map and reads it with a TypeReference created on
     * each call, which keeps the List element type the same way the fields above do.
     */
    @Override
    public List<ProcessDefinition> getAllProcessDefinitions() {
        try {
            final Map<String, Object> queryParams = new HashMap<>();
            final String endpoint = "api/processDefinitions";

            final HttpRequest request = httpRequestFactory.createGetRequest(endpoint, queryParams);

            final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw new IllegalArgumentException(
                        "Failed to process getAllProcessDefinitions request. HTTP Status: " + response.statusCode() +
                                ", Response: " + response.body()
                );
            }

            return objectMapper.readValue(response.body(), new TypeReference<List<ProcessDefinition>>() {
            });
        } catch (Exception exception) {
            throw new RuntimeException(exception.getMessage());
        }
    }

    /**
     * POSTs the serialized definition to api/processDefinitions and returns a new object parsed
     * from the response, not the argument that was passed in.
     */
    @Override
    public ProcessDefinition createNewProcessDefinition(ProcessDefinition processDefinition) {
        try {
            final Map<String, Object> queryParams = new HashMap<>();

            final String endpoint = "api/processDefinitions";

            final HttpRequest request = httpRequestFactory.createPostRequest(endpoint, queryParams, objectMapper.writeValueAsString(processDefinition));

            final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw new IllegalArgumentException(
                        "Failed to process createNewProcessDefinition request. HTTP Status: " + response.statusCode() +
                                ", Response: " + response.body()
                );
            }

            return objectMapper.readValue(response.body(), ProcessDefinition.class);
        } catch (Exception exception) {
            throw new RuntimeException(exception.getMessage());
        }
    }

    /**
     * Same path and body as createNewProcessDefinition; the two requests differ only in using PUT
     * instead of POST.
     */
    @Override
    public ProcessDefinition updateProcessDefinition(final ProcessDefinition processDefinition) {
        try {
            final Map<String, Object> queryParams = new HashMap<>();

            final String endpoint = "api/processDefinitions";

            final HttpRequest request = httpRequestFactory.createPutRequest(endpoint, queryParams, objectMapper.writeValueAsString(processDefinition));

            final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw new IllegalArgumentException(
                        "Failed to process updateProcessDefinition request. HTTP Status: " + response.statusCode() +
                                ", Response: " + response.body()
                );
            }

            return objectMapper.readValue(response.body(), ProcessDefinition.class);
        } catch (Exception exception) {
            throw new RuntimeException(exception.getMessage());
        }
    }

    /**
     * Sends the definitions as a JSON array body on a DELETE request; versionOnly is sent only
     * when non-null, whether true or false.
     */
    @Override
    public Object deleteProcessDefinitions(final List<ProcessDefinition> processDefinitions, final Boolean versionOnly) {
        try {
            final Map<String, Object> queryParams = new HashMap<>();

            if (versionOnly != null) {
                queryParams.put("versionOnly", versionOnly);
            }

            final String endpoint = "api/processDefinitions";

            final HttpRequest request = httpRequestFactory.createDeleteRequest(endpoint, queryParams, objectMapper.writeValueAsString(processDefinitions));

            final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw new IllegalArgumentException(
                        "Failed to process deleteProcessDefinitions request. HTTP Status: " + response.statusCode() +
                                ", Response: " + response.body()
                );
            }

            // Reading into Object.class lets Jackson pick the container: a JSON object becomes a
            // Map, an array a List, and scalars their boxed Java types.
            return objectMapper.readValue(response.body(), Object.class);
        } catch (Exception exception) {
            // Only the message survives the rethrow, so a non-200 status and a parse error both
            // reach callers as a plain RuntimeException with no cause.
            throw new RuntimeException(exception.getMessage());
        }
    }
}
