/*
 * Checks that SubmitClientImpl resends a refused result up to a configured limit, unless the
 * refusal counts as permanent. A dynamic proxy around the real request factory counts how many
 * requests are built, and the helper returns that count for each configuration.
 */
package io.solvinex.client.submit;

import io.solvinex.api.common.SolvinexConstants.StepStatus;
import io.solvinex.api.sdk.WorkResponse;
import io.solvinex.client.ClientConfig;
import io.solvinex.client.StubTestSupport;
import io.solvinex.client.http.HttpClientFactoryImpl;
import io.solvinex.client.http.HttpRequestFactory;
import io.solvinex.client.http.HttpRequestFactoryImpl;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SubmitClientImplTest extends StubTestSupport {

    /**
     * Submits a result for a step the server does not know and returns how often it was sent.
     */
    private static int sendsOfARefusedResult(ClientConfig config) throws InterruptedException {
        HttpRequestFactory factory = new HttpRequestFactoryImpl(config);
        AtomicInteger sends = new AtomicInteger();
        // Every method call on the proxy, whatever its name, bumps the counter and then goes to
        // the real factory, so the count equals the number of requests built.
        HttpRequestFactory counting = (HttpRequestFactory) Proxy.newProxyInstance(HttpRequestFactory.class.getClassLoader(),
                new Class<?>[]{HttpRequestFactory.class}, (proxy, method, args) -> {
                    sends.incrementAndGet();
                    return method.invoke(factory, args);
                });
        SubmitClientImpl submitClient = new SubmitClientImpl(new HttpClientFactoryImpl(config), counting, config);
        // The semaphore starts with no permits, so tryAcquire below succeeds only after submit
        // releases one.
        Semaphore permits = new Semaphore(0);
        // Ids of -1 stand for a step the server does not know, so it refuses the result.
        submitClient.submit(WorkResponse.builder().processId(-1L).stepId(-1L).status(StepStatus.COMPLETED).output(Map.of()).build(), permits);
        // The permit comes back once the result is given up on.
        assertTrue(permits.tryAcquire(10, TimeUnit.SECONDS));
        return sends.get();
    }

    @Test
    void aRefusedResultIsRetriedUpToMaxSubmitAttemptsButNotOnAPermanentError() throws Exception {
        ClientConfig config = config();
        config.setMaxSubmitAttempts(2);
        // A limit of 2 gives 3 sends: the first attempt plus two retries.
        assertEquals(3, sendsOfARefusedResult(config));

        // The same config, still limited to 2, now treats this refusal as permanent, so the result
        // is sent only once.
        config.setPermanentErrorKeywords(List.of("Unknown step"));
        assertEquals(1, sendsOfARefusedResult(config));
    }
}
