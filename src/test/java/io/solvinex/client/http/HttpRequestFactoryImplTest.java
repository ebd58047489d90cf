/*
 * Checks how HttpRequestFactoryImpl builds requests from a ClientConfig: the URI from the base
 * URL, port, path and query parameters, and the Authorization header. The factory helper fixes the
 * client id, the token and port 9000, so each test varies only the base URL. The last test also
 * runs the class's main method and compares what it prints.
 */
package io.solvinex.client.http;

import io.solvinex.client.ClientConfig;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpRequestFactoryImplTest {

    private static HttpRequestFactoryImpl factory(String baseUrl) {
        ClientConfig config = new ClientConfig();
        config.setClientId("client-1");
        config.setAuthToken("token-1");
        config.setBaseUrl(baseUrl);
        config.setPort(9000);
        return new HttpRequestFactoryImpl(config);
    }

    @Test
    void thePortIsAddedOnlyToAPlainBaseUrlWithoutOne() throws Exception {
        assertEquals("http://localhost:9000/api/x", factory("http://localhost/").createGetRequest("api/x", Map.of()).uri().toString());
        assertEquals("http://localhost:7000/api/x", factory("http://localhost:7000").createGetRequest("api/x", Map.of()).uri().toString());
        assertEquals("https://example.org/api/x", factory("https://example.org").createGetRequest("api/x", Map.of()).uri().toString());
    }

    @Test
    void queryParametersAreEncodedAndThePostShorthandHasNone() throws Exception {
        // The value "a b&c=d" is form-encoded: the space becomes "+", and "&" and "=" become %26
        // and %3D, so the value cannot split into extra parameters.
        assertEquals("http://localhost:9000/api/x?q=a+b%26c%3Dd",
                factory("http://localhost").createPostRequest("api/x", Map.of("q", "a b&c=d"), "{}").uri().toString());
        // The post overload without a parameter map adds no query string, not even a bare "?".
        assertEquals("http://localhost:9000/api/x", factory("http://localhost").createPostRequest("api/x", "{}").uri().toString());
    }

    @Test
    void requestsCarryTheBearerWithTheHashedToken() throws Exception {
        String bearer = factory("http://localhost").createDeleteRequest("api/x", Map.of(), null)
                .headers().firstValue("Authorization").orElseThrow();
        // The last segment must be 64 lowercase hex characters, so the raw token "token-1" never
        // appears in the header.
        assertTrue(bearer.matches("Bearer client\\.sdk\\.client-1\\.[0-9a-f]{64}"), bearer);

        // System.out is swapped for a buffer and restored in finally, so later tests print
        // normally even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            HttpRequestFactoryImpl.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The printed bearer has an empty client segment between the two dots, and it is compared
        // whole with a fixed string.
        assertEquals("Bearer client.sdk..e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", printed.toString().strip());
    }
}
