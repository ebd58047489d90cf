package io.solvinex.client;

import java.util.List;

import lombok.Data;

/**
 * Settings of a SolvinexClient. The caller sets what it needs; the rest keep these defaults.
 */
@Data
public class ClientConfig {
    private String clientId;
    private String authToken;
    private String baseUrl = "http://localhost";
    /**
     * Added to a base URL that names no port and is not https.
     */
    private int port = 8080;
    private int workRequestBatchSize = 100;
    private long stepTimeoutMillis = 300_000L;
    private long initialDelayMillis = 50L;
    private int fixedThreadPoolSize = 10;
    private int responseSubmitBatchSize = 100;
    private int maxSubmitAttempts = 3;
    /**
     * A submission error containing any of these is not retried.
     */
    private List<String> permanentErrorKeywords = List.of();
    private boolean enableResultsSubmission = true;

    public boolean hasCredentials() {
        return clientId != null && !clientId.isBlank() && authToken != null && !authToken.isBlank();
    }
}
