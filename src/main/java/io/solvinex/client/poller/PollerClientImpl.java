/*
 * Fetches pending work for this client by POSTing its step sizes to the polling endpoint. Each
 * poll serializes the step sizes as JSON and asks for up to the configured batch size. It also
 * tags the request with the host name header and decodes the reply into work requests. The HTTP
 * client is made once in the constructor and reused for every poll.
 */
package io.solvinex.client.poller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.solvinex.api.common.StepSize;
import io.solvinex.api.sdk.WorkRequest;
import io.solvinex.client.ClientConfig;
import io.solvinex.client.http.HttpClientFactory;
import io.solvinex.client.http.HttpRequestFactory;
import io.solvinex.client.utils.ClientJacksonConfig;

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
public class PollerClientImpl implements PollerClient {
    private static final String CLIENTS_POLL_URL = "api/clients/poll";
    private final ClientConfig clientConfig;
    private final String solvinexHostName;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper = ClientJacksonConfig.getObjectMapper();
    private final HttpRequestFactory httpRequestFactory;

    /**
     * The anonymous subclass keeps the generic List<WorkRequest> type at runtime, so Jackson
     * builds WorkRequest elements rather than maps.
     */
    private final TypeReference<List<WorkRequest>> valueTypeRef = new TypeReference<>() {
    };

    public PollerClientImpl(ClientConfig clientConfig, String solvinexHostName,
                            HttpClientFactory httpClientFactory, HttpRequestFactory httpRequestFactory) {
        this.clientConfig = clientConfig;
        this.solvinexHostName = solvinexHostName;
        this.httpClient = httpClientFactory.create();
        this.httpRequestFactory = httpRequestFactory;

        // Rejects configs without credentials before any poll can run.
        if (!clientConfig.hasCredentials()) {
            throw new IllegalArgumentException("Client id and secret is required.");
        }
    }

    @SneakyThrows
    @Override
    public List<WorkRequest> poll(List<StepSize> stepSizes) {
        // A null list is sent as an empty JSON array "[]".
        if (stepSizes == null) {
            stepSizes = List.of();
        }
        String jsonBody = objectMapper.writeValueAsString(stepSizes);
        Map<String, Object> params = new HashMap<>();
        // Sent as the size query parameter; for example, a batch size of 10 gives ?size=10.
        params.put("size", String.valueOf(clientConfig.getWorkRequestBatchSize()));
        // Map.of rejects null values, so a null solvinexHostName fails every poll with a
        // NullPointerException.
        Map<String, String> pollRequestHeaders = Map.of(
                "SOLVINEX_HOST_NAME", solvinexHostName
        );
        HttpRequest pollRequest =
                httpRequestFactory
                        .createPostRequestWithHeaders(CLIENTS_POLL_URL, params, pollRequestHeaders, jsonBody);

        HttpResponse<String> responseAsJson = httpClient.send(pollRequest, HttpResponse.BodyHandlers.ofString());
        log.debug("Response from server: {}", responseAsJson);
        // Any status other than exactly 200, including other 2xx codes, throws with the response
        // body in the message.
        if (responseAsJson.statusCode() != 200) {
            log.error("Did not receive 200! {}", responseAsJson);
            throw new RuntimeException(String.format("Received a non-200 response from the polling API: %s", responseAsJson.body()));
        } else if (responseAsJson.body().isBlank()) {
            log.debug("Did not receive any work, continuing to poll.");
            return new ArrayList<>();
        } else {
            return objectMapper.readValue(responseAsJson.body(), valueTypeRef);
        }
    }
}
