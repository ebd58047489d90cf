/*
 * Returns a new HttpClient with JDK default settings on each call to create.
 */
package io.solvinex.client.http;

import io.solvinex.client.ClientConfig;

import java.net.http.HttpClient;

public class HttpClientFactoryImpl implements HttpClientFactory {

    public HttpClientFactoryImpl(ClientConfig clientConfig) {
    }

    @Override
    public HttpClient create() {
        return HttpClient.newHttpClient();
    }
}
