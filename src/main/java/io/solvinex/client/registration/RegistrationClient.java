package io.solvinex.client.registration;

import io.solvinex.client.workers.Worker;

import java.util.List;

/**
 * Holds the workers this client polls for and re-registers them with the server.
 */
public interface RegistrationClient {

    List<Worker> getWorkers();

    String renewRegistration();
    /**
     * Adds workers for the client to poll work for the worker tasks defined.
     */
    void addWorkers(List<Worker> workers);


}
