/*
 * Builds authenticated JSON HTTP requests against the configured base URL. The constructor derives
 * one bearer value from the client id and a hash of the auth token. Every factory method then
 * calls buildUri to join base URL, optional port, path and query parameters, and attaches the same
 * Content-Type and Authorization headers before setting the verb and body.
 */
package io.solvinex.client.http;

import io.solvinex.api.common.SolvinexCommonUtils;
import io.solvinex.client.ClientConfig;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpRequest;
import java.util.Map;

public class HttpRequestFactoryImpl implements HttpRequestFactory {
    private final ClientConfig clientConfig;
    /**
     * Formatted once in the constructor and sent unchanged as the Authorization header of every
     * request built here.
     */
    private final String bearerValue;

    public HttpRequestFactoryImpl(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
        this.bearerValue = getToken(clientConfig.getClientId(), clientConfig.getAuthToken());
    }

    /**
     * Produces "Bearer client.sdk.<clientId>.<hash>", so the raw auth token never appears, only
     * the result of createSecureHash on it.
     */
    private static String getToken(String clientId, String authToken) {
        return String.format("Bearer client.sdk.%s.%s", clientId, SolvinexCommonUtils.createSecureHash(authToken));
    }

    private URI buildUri(String path, Map<String, Object> params) throws URISyntaxException {
        String baseUrl = clientConfig.getBaseUrl();
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        URI baseUri = new URI(baseUrl);
        boolean hasPort = baseUri.getPort() != -1;

        String url;
        if (!hasPort && !baseUrl.startsWith("https:")) {
            url = String.format("%s:%s/%s", baseUrl, clientConfig.getPort(), path);
        } else {
            url = String.format("%s/%s", baseUrl, path);
        }

        UriBuilder uriBuilder = UriBuilder.fromUri(url);

        // params must be non-null; each entry becomes one query parameter, and an empty map leaves
        // the URI without a query string.
        params.forEach((key, value) -> uriBuilder.queryParam(key, value));

        return uriBuilder.build();
    }

    @Override
    public HttpRequest createGetRequest(String path, Map<String, Object> params) throws URISyntaxException {
        URI uri = buildUri(path, params);
        return HttpRequest
                .newBuilder()
                .uri(uri)
                .header("Content-Type", MediaType.APPLICATION_JSON)
                .header("Authorization", bearerValue)
                .GET()
                .build();
    }

    /**
     * A null body sends a POST with no body rather than failing.
     */
    @Override
    public HttpRequest createPostRequest(String path, Map<String, Object> params, String body) throws URISyntaxException {
        URI uri = buildUri(path, params);
        return HttpRequest
                .newBuilder()
                .uri(uri)
                .header("Content-Type", MediaType.APPLICATION_JSON)
                .header("Authorization", bearerValue)
                .POST(body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody())
                .build();
    }

    /**
     * Caller headers are added after the defaults. HttpRequest.Builder.header appends rather than
     * replaces, so passing Content-Type or Authorization here adds a second value instead of
     * overriding it. Null values are sent as empty strings, and a null map adds nothing.
     */
    @Override
    public HttpRequest createPostRequestWithHeaders(String path, Map<String, Object> params,
                                                    Map<String, String> headers, String body) throws URISyntaxException {
        URI uri = buildUri(path, params);
        var builder = HttpRequest
                .newBuilder()
                .uri(uri)
                .header("Content-Type", MediaType.APPLICATION_JSON)
                .header("Authorization", bearerValue);
        if (headers != null) {
            headers.forEach((key, value) -> builder.header(key, value != null ? value : ""));
        }
        return builder
                .POST(body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody())
                .build();
    }

    /**
     * Uses method("DELETE", ...) because the builder's DELETE() shortcut takes no body; a null
     * body becomes noBody.
     */
    @Override
    public HttpRequest createDeleteRequest(String path, Map<String, Object> params, String body)
            throws URISyntaxException {
        URI uri = buildUri(path, params);
        return HttpRequest
                .newBuilder()
                .uri(uri)
                .header("Content-Type", MediaType.APPLICATION_JSON)
                .header("Authorization", bearerValue)
                .method("DELETE", body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody())
                .build();
    }

    /**
     * Unlike the POST and DELETE builders, body goes straight to ofString, so callers must pass a
     * non-null body.
     */
    @Override
    public HttpRequest createPutRequest(String path, Map<String, Object> params, String body)
            throws URISyntaxException {
        URI uri = buildUri(path, params);
        return HttpRequest
                .newBuilder()
                .uri(uri)
                .header("Content-Type", MediaType.APPLICATION_JSON)
                .header("Authorization", bearerValue)
                .PUT(HttpRequest.BodyPublishers.ofString(body))
                .build();
    }

    /**
     * Delegates with an immutable empty map, so the URI carries no query string.
     */
    @Override
    public HttpRequest createPostRequest(String path, String body) throws URISyntaxException {
        return createPostRequest(path, Map.of(), body);
    }

    // A simple test to retrieve the bearer value.
    public static void main(String[] args) {
        System.out.println(getToken("", ""));
    }

}
