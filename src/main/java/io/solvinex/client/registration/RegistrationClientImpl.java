/*
 * Keeps the list of workers this client serves and registers them with the server. addWorkers
 * appends to an in-memory list, and renewRegistration sends the whole current list as JSON in a
 * PUT. Workers added later therefore only reach the server at the next renewal.
 */
package io.solvinex.client.registration;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.solvinex.api.common.StepQueueNameData;
import io.solvinex.api.common.SolvinexConstants;
import io.solvinex.client.http.HttpClientFactory;
import io.solvinex.client.http.HttpRequestFactory;
import io.solvinex.client.utils.ClientJacksonConfig;
import io.solvinex.client.workers.Worker;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RegistrationClientImpl implements RegistrationClient{
    private static final String CLIENTS_REGISTER_URL = "api/clients/register";
    private final HttpClient httpClient;
    private final HttpRequestFactory requestFactory;
    private final ObjectMapper objectMapper = ClientJacksonConfig.getObjectMapper();
    /**
     * Shared by all three methods and returned live by getWorkers, so changes made through that
     * list also change what the next renewal sends.
     */
    private final List<Worker> workers = new ArrayList<>();

    public RegistrationClientImpl(HttpClientFactory httpClientFactory, HttpRequestFactory httpRequestFactory) {
        this.httpClient = httpClientFactory.create();
        this.requestFactory = httpRequestFactory;
    }

    public List<Worker> getWorkers() {
        return workers;
    }

    @SneakyThrows
    public String renewRegistration() {
        // Each worker becomes a StepQueueNameData with 0 as its first value, its namespace and
        // name, and the WORKER step type; an empty list still sends "[]".
        List<StepQueueNameData> workerDataList = workers.stream().map(w ->
                new StepQueueNameData(0, w.getNamespace(), SolvinexConstants.StepType.WORKER, w.getName())
        ).toList();
        String jsonWorkers = objectMapper.writeValueAsString(workerDataList);
        log.info("Renewing registration for the following workers: {}", jsonWorkers);
        Map<String, Object> params = new HashMap<>();
        HttpRequest registerRequest = requestFactory
                .createPutRequest(CLIENTS_REGISTER_URL, params, jsonWorkers);

        HttpResponse<String> response = httpClient.send(registerRequest, HttpResponse.BodyHandlers.ofString());
        log.debug("Response from server: {}", response);

        int code = response.statusCode();
        if (code != 200) {
            log.error("Did not receive 200! {}", response);

            // The message carries only the status code; the response body is logged above but not
            // included.
            throw new IllegalStateException(String.format("Got a non-200 result from the server when trying to renew registration: %s", code));
        }
        return response.body();
    }

    /**
     * Appends without removing duplicates, so adding the same worker twice sends it twice on
     * renewal; a null list throws from addAll.
     */
    public void addWorkers(List<Worker> workers) {
        this.workers.addAll(workers);
    }
}
