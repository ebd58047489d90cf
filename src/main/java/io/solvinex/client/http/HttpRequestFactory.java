/*
 * Builds java.net.http requests from a relative path, query parameters and an optional body, with
 * one method per HTTP verb, so callers never assemble URIs or headers themselves. Each method
 * declares URISyntaxException for a base URL or path that cannot form a URI.
 */
package io.solvinex.client.http;

import java.net.URISyntaxException;
import java.net.http.HttpRequest;
import java.util.Map;

public interface HttpRequestFactory {

    HttpRequest createGetRequest(String path, Map<String, Object> params) throws URISyntaxException;

    HttpRequest createPostRequest(String path, Map<String, Object> params, String body) throws URISyntaxException;

    HttpRequest createPostRequestWithHeaders(String path, Map<String, Object> params, Map<String, String> headers, String body) throws URISyntaxException;

    HttpRequest createDeleteRequest(String path, Map<String, Object> params, String body) throws URISyntaxException;

    HttpRequest createPutRequest(String path, Map<String, Object> params, String body) throws URISyntaxException;

    /**
     * Shorthand for a POST with no query parameters.
     */
    HttpRequest createPostRequest(String path, String body) throws URISyntaxException;
}
