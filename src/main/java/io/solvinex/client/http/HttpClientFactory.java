/*
 * Abstracts creation of the java.net.http HttpClient that sends requests.
 */
package io.solvinex.client.http;

import java.net.http.HttpClient;

public interface HttpClientFactory {

    HttpClient create();

}
