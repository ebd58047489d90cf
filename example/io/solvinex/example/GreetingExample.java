/*
 * Runs a two-step greeting process from end to end. main fills a ClientConfig from the solvinex.*
 * settings, registers the @WorkerFunction methods of this package and starts the client. It then
 * creates the "greeting" definition, with greet followed by shout, and runs it synchronously.
 * greet reads "name" from the process input and returns a Greeting, and shout takes that Greeting
 * as its input, so the two steps must stay in this order.
 */
package io.solvinex.example;

import io.solvinex.api.common.ProcessData;
import io.solvinex.api.common.ProcessDefinition;
import io.solvinex.api.common.ProcessRequestData;
import io.solvinex.api.common.SolvinexConstants.StepType;
import io.solvinex.api.common.StepQueueNameData;
import io.solvinex.client.ClientConfig;
import io.solvinex.client.SolvinexClient;
import io.solvinex.client.utils.EnvironmentUtils;
import io.solvinex.client.workers.WorkerFunction;

import java.util.List;
import java.util.Map;

/**
 * Registers two workers, defines a process of both steps, runs it on the arguments and prints
 * its output. Settings: solvinex.client.id, solvinex.auth.token and solvinex.port.
 */
public class GreetingExample {

    public record Greeting(String greeting) {
    }

    @WorkerFunction(name = "greet")
    public Greeting greet(Map<String, Object> input) {
        return new Greeting("Hello, " + input.get("name"));
    }

    @WorkerFunction(name = "shout")
    public Greeting shout(Greeting previous) {
        return new Greeting(previous.greeting().toUpperCase() + "!");
    }

    public static void main(String[] args) {
        ClientConfig config = new ClientConfig();
        config.setClientId(EnvironmentUtils.getString("solvinex.client.id"));
        config.setAuthToken(EnvironmentUtils.getString("solvinex.auth.token"));
        Number port = EnvironmentUtils.getNumber("solvinex.port");
        // Without solvinex.port, the config keeps its default port of 8080.
        if (port != null) {
            config.setPort(port.intValue());
        }
        SolvinexClient client = new SolvinexClient(config);
        // Workers are registered before start so that the started client serves their steps.
        client.registerWorkers("io.solvinex.example");
        client.start();

        try {
            client.createNewProcessDefinition(new ProcessDefinition("default", "greeting", null, List.of(
                    new StepQueueNameData(0, "default", StepType.WORKER, "greet"),
                    new StepQueueNameData(0, "default", StepType.WORKER, "shout"))));
        } catch (RuntimeException e) {
            // Creating a definition that already exists throws, so a second run prints the message
            // and goes on with the stored definition.
            System.out.println("Using the existing definition: " + e.getMessage());
        }
        // The arguments are joined with spaces, so "Ada King" gives "Hello, Ada King". With no
        // arguments the name is "world", and the output is "HELLO, WORLD!".
        String name = args.length > 0 ? String.join(" ", args) : "world";
        ProcessData process = client.runProcessSync(new ProcessRequestData("default", "greeting", null, "example", null, Map.of("name", name)));
        System.out.println("Process " + process.getProcessId() + " " + process.getStatus() + ": " + process.getOutput().get("greeting"));
        // Ends the JVM once the output is printed, whatever threads the started client still runs.
        System.exit(0);
    }
}
