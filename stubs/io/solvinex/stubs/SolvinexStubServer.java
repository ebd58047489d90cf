/*
 * A plain stand-in for the Solvinex server, not the server itself: it answers the client's HTTP
 * calls on loopback from what it keeps in memory, so that the client, its tests and its example can
 * run here. Settings (system property or environment variable, read through EnvironmentUtils):
 * solvinex.port (SOLVINEX_PORT), solvinex.client.id (SOLVINEX_CLIENT_ID) and solvinex.auth.token
 * (SOLVINEX_AUTH_TOKEN), the only credentials it accepts.
 */
package io.solvinex.stubs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.solvinex.api.common.ProcessActionResponseData;
import io.solvinex.api.common.ProcessData;
import io.solvinex.api.common.ProcessDefinition;
import io.solvinex.api.common.ProcessRequestData;
import io.solvinex.api.common.SolvinexCommonUtils;
import io.solvinex.api.common.SolvinexConstants.ProcessStatus;
import io.solvinex.api.common.SolvinexConstants.ProcessType;
import io.solvinex.api.common.SolvinexConstants.StepStatus;
import io.solvinex.api.common.SolvinexConstants.TriggerType;
import io.solvinex.api.common.StepData;
import io.solvinex.api.common.StepQueueNameData;
import io.solvinex.api.common.StepSize;
import io.solvinex.api.sdk.ClientSubmitResult;
import io.solvinex.api.sdk.WorkRequest;
import io.solvinex.api.sdk.WorkResponse;
import io.solvinex.client.utils.ClientJacksonConfig;
import io.solvinex.client.utils.EnvironmentUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class SolvinexStubServer {
    private static final long SYNC_WAIT_MILLIS = 30_000L;

    private final ObjectMapper mapper = ClientJacksonConfig.getObjectMapper();
    private final HttpServer server;
    private final String bearer;
    /**
     * Versions of each definition, keyed by "namespace/name", oldest first.
     */
    private final Map<String, List<ProcessDefinition>> definitions = new LinkedHashMap<>();
    private final Map<Long, ProcessData> processes = new LinkedHashMap<>();
    private final Map<Long, StepData> steps = new HashMap<>();
    /**
     * The index in its definition of each step.
     */
    private final Map<Long, Integer> positions = new HashMap<>();
    private final List<Queued> queue = new ArrayList<>();
    private final List<StepQueueNameData> registered = new ArrayList<>();
    private long nextId = 1;

    private record Queued(WorkRequest request, long notBefore) {
    }

    private static class Failure extends RuntimeException {
        private final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public SolvinexStubServer(int port, String clientId, String authToken) throws IOException {
        this.bearer = "Bearer client.sdk.%s.%s".formatted(clientId, SolvinexCommonUtils.createSecureHash(authToken));
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        Number port = EnvironmentUtils.getNumber("solvinex.port");
        String clientId = Objects.requireNonNull(EnvironmentUtils.getString("solvinex.client.id"), "solvinex.client.id is not set");
        String token = Objects.requireNonNull(EnvironmentUtils.getString("solvinex.auth.token"), "solvinex.auth.token is not set");
        SolvinexStubServer stub = new SolvinexStubServer(port == null ? 8080 : port.intValue(), clientId, token);
        System.out.println("Solvinex stand-in server listening on http://localhost:" + stub.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            if (!bearer.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Failure(401, "Unauthorized");
            }
            String path = exchange.getRequestURI().getPath().substring(1);
            answer = route(exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery()),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Failure f) {
            status = f.status;
            answer = f.getMessage();
        } catch (Exception e) {
            status = 400;
            answer = e.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private synchronized String route(String method, String path, Map<String, String> q, String body) throws Exception {
        Object answer = switch (method + " " + path) {
            case "PUT api/clients/register" -> register(read(body, new TypeReference<List<StepQueueNameData>>() {
            }));
            case "POST api/clients/poll" -> poll(read(body, new TypeReference<List<StepSize>>() {
            }));
            case "POST api/clients/bulkResults" -> results(read(body, new TypeReference<List<WorkResponse>>() {
            }));
            case "POST api/processDefinitions" -> createDefinition(read(body, new TypeReference<ProcessDefinition>() {
            }));
            case "PUT api/processDefinitions" -> updateDefinition(read(body, new TypeReference<ProcessDefinition>() {
            }));
            case "GET api/processDefinitions" -> definitions.values().stream().map(List::getLast).toList();
            case "DELETE api/processDefinitions" -> deleteDefinitions(read(body, new TypeReference<List<ProcessDefinition>>() {
            }), Boolean.parseBoolean(q.get("versionOnly")));
            case "POST api/process/runSync", "POST api/process/runAsync" -> {
                ProcessRequestData request = read(body, new TypeReference<ProcessRequestData>() {
                });
                yield run(request, TriggerType.CLIENT, path.endsWith("Sync"));
            }
            case "POST api/process/rerun" -> rerun(process(q.get("processId")), q.get("version"));
            case "POST api/process/removeStepIdFromProcess" -> removeStep(process(q.get("processId")), Long.valueOf(q.get("step")));
            case "POST api/process/resumeWithVersion" -> {
                ProcessData process = process(q.get("processId"));
                if (!stopped(process)) {
                    throw new Failure(400, "Process " + process.getProcessId() + " is " + process.getStatus());
                }
                resume(process, Integer.valueOf(q.get("version")));
                yield Map.of("processId", process.getProcessId(), "version", process.getVersion(), "status", process.getStatus());
            }
            case "POST api/process/bulkTerminate" -> bulk(body, "TERMINATED " + q.getOrDefault("reason", ""),
                    p -> p.getStatus() == ProcessStatus.RUNNING, p -> {
                        p.setStatus(ProcessStatus.TERMINATED);
                        queue.removeIf(w -> w.request().getProcessId().equals(p.getProcessId()));
                    });
            case "POST api/process/bulkResume" -> bulk(body, "RESUMED", this::stopped, p -> resume(p, p.getVersion()));
            case "POST api/process/bulkReviewed" -> bulk(body, "REVIEWED " + q.getOrDefault("reason", ""),
                    this::stopped, p -> p.setStatus(ProcessStatus.REVIEWED));
            case "GET api/stats/process/search" -> search(q);
            default -> routeByPrefix(method, path, q, body);
        };
        return mapper.writeValueAsString(answer);
    }

    private Object routeByPrefix(String method, String path, Map<String, String> q, String body) throws Exception {
        String[] parts = path.split("/");
        if (method.equals("GET") && path.startsWith("api/processDefinitions/") && parts.length == 4) {
            return definition(parts[2], parts[3], q.containsKey("version") ? Integer.valueOf(q.get("version")) : null);
        } else if (method.equals("GET") && path.startsWith("api/process/context/")) {
            ObjectNode node = mapper.valueToTree(process(parts[3]));
            if (!Boolean.parseBoolean(q.get("includeSteps"))) {
                node.remove("steps");
            }
            return node;
        } else if (method.equals("GET") && path.startsWith("api/process/stepContext/")) {
            StepData step = steps.get(Long.valueOf(parts[3]));
            if (step == null) {
                throw new Failure(404, "Unknown step " + parts[3]);
            }
            return step;
        } else if (path.startsWith("api/call/") && parts.length == 3) {
            Map<String, Object> input = method.equals("POST") ? read(body, new TypeReference<Map<String, Object>>() {
            }) : Map.of();
            ProcessRequestData request = new ProcessRequestData("default", parts[2], null, q.get("id"), q.get("correlationId"), input);
            return run(request, TriggerType.API_MAPPING, "SYNC".equals(q.get("apiCallType")));
        }
        throw new Failure(404, "No endpoint " + method + " " + path);
    }

    private <T> T read(String body, TypeReference<T> type) throws IOException {
        return mapper.readValue(body, type);
    }

    private Object register(List<StepQueueNameData> workers) {
        registered.addAll(workers);
        return Map.of("registered", workers.size());
    }

    private List<WorkRequest> poll(List<StepSize> sizes) {
        List<WorkRequest> handedOut = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (StepSize size : sizes) {
            int taken = 0;
            for (var it = queue.iterator(); it.hasNext() && taken < size.size(); ) {
                Queued queued = it.next();
                WorkRequest request = queued.request();
                if (queued.notBefore() <= now && request.getStepNamespace().equals(size.stepQueueNameData().namespace())
                        && request.getStepName().equals(size.stepQueueNameData().name())) {
                    it.remove();
                    handedOut.add(request);
                    taken++;
                }
            }
        }
        return handedOut;
    }

    private Map<Long, ClientSubmitResult> results(List<WorkResponse> responses) {
        Map<Long, ClientSubmitResult> answer = new HashMap<>();
        for (WorkResponse response : responses) {
            StepData step = steps.get(response.getStepId());
            if (step == null) {
                answer.put(response.getStepId(), new ClientSubmitResult(response.getProcessId(), response.getStepId(), "Unknown step " + response.getStepId(), 404));
                continue;
            }
            ProcessData process = processes.get(step.getProcessId());
            // Only the process's current step, while both run, moves the process on.
            boolean live = step.getStatus() == StepStatus.RUNNING && process.getStatus() == ProcessStatus.RUNNING
                    && process.getSteps().getLast() == step;
            step.setStatus(response.getStatus());
            step.setOutput(response.getOutput());
            answer.put(step.getStepId(), new ClientSubmitResult(process.getProcessId(), step.getStepId(), null, 200));
            if (!live) {
                continue;
            }
            switch (response.getStatus()) {
                case COMPLETED -> advance(process, positions.get(step.getStepId()) + 1, response.getOutput());
                case FAILED -> end(process, ProcessStatus.FAILED, response.getOutput());
                case RUNNING -> queue.add(new Queued(workRequest(step),
                        System.currentTimeMillis() + 1000L * Objects.requireNonNullElse(response.getRescheduleAfterSeconds(), 0)));
            }
        }
        return answer;
    }

    private static String key(String namespace, String name) {
        return namespace + "/" + name;
    }

    private ProcessDefinition definition(String namespace, String name, Integer version) {
        List<ProcessDefinition> versions = definitions.get(key(namespace, name));
        if (versions == null) {
            throw new Failure(404, "Unknown process definition " + namespace + "/" + name);
        }
        return versions.stream().filter(d -> version == null || version.equals(d.getVersion()))
                .reduce((first, second) -> second)
                .orElseThrow(() -> new Failure(404, "Unknown version %s of %s/%s".formatted(version, namespace, name)));
    }

    private ProcessDefinition createDefinition(ProcessDefinition definition) {
        if (definitions.containsKey(key(definition.getNamespace(), definition.getName()))) {
            throw new Failure(400, "Process definition %s/%s already exists".formatted(definition.getNamespace(), definition.getName()));
        }
        definition.setVersion(1);
        definitions.put(key(definition.getNamespace(), definition.getName()), new ArrayList<>(List.of(definition)));
        return definition;
    }

    private ProcessDefinition updateDefinition(ProcessDefinition definition) {
        ProcessDefinition latest = definition(definition.getNamespace(), definition.getName(), null);
        definition.setVersion(latest.getVersion() + 1);
        definitions.get(key(definition.getNamespace(), definition.getName())).add(definition);
        return definition;
    }

    private List<ProcessDefinition> deleteDefinitions(List<ProcessDefinition> named, boolean versionOnly) {
        List<ProcessDefinition> deleted = new ArrayList<>();
        for (ProcessDefinition d : named) {
            String key = key(d.getNamespace(), d.getName());
            List<ProcessDefinition> versions = definitions.getOrDefault(key, new ArrayList<>());
            versions.stream().filter(v -> !versionOnly || v.getVersion().equals(d.getVersion())).forEach(deleted::add);
            versions.removeAll(deleted);
            if (versions.isEmpty()) {
                definitions.remove(key);
            }
        }
        return deleted;
    }

    private ProcessData start(ProcessRequestData request, TriggerType trigger, ProcessType type) {
        ProcessDefinition definition = definition(request.getNamespace(), request.getName(), request.getVersion());
        ProcessData process = new ProcessData();
        process.setProcessId(nextId++);
        process.setNamespace(definition.getNamespace());
        process.setName(definition.getName());
        process.setVersion(definition.getVersion());
        process.setRequestId(request.getRequestId());
        process.setCorrelationId(request.getCorrelationId());
        process.setStatus(ProcessStatus.RUNNING);
        process.setProcessType(type);
        process.setTriggerType(trigger);
        process.setInput(request.getInput());
        process.setSteps(new ArrayList<>());
        process.setCreatedAt(System.currentTimeMillis());
        processes.put(process.getProcessId(), process);
        advance(process, 0, request.getInput());
        return process;
    }

    /**
     * Queues the step at the position of the process's definition, or ends the process after the
     * last step.
     */
    private void advance(ProcessData process, int position, Map<String, Object> input) {
        List<StepQueueNameData> definitionSteps = definition(process.getNamespace(), process.getName(), process.getVersion()).getSteps();
        if (position >= definitionSteps.size()) {
            end(process, ProcessStatus.COMPLETED, input);
            return;
        }
        StepQueueNameData named = definitionSteps.get(position);
        StepData step = new StepData(nextId++, process.getProcessId(), named.namespace(), named.name(), StepStatus.RUNNING, input, null);
        process.getSteps().add(step);
        steps.put(step.getStepId(), step);
        positions.put(step.getStepId(), position);
        queue.add(new Queued(workRequest(step), 0));
    }

    private WorkRequest workRequest(StepData step) {
        return new WorkRequest(step.getProcessId(), step.getStepId(), nextId++, step.getNamespace(), step.getName(), step.getInput());
    }

    private void end(ProcessData process, ProcessStatus status, Map<String, Object> output) {
        process.setStatus(status);
        process.setOutput(output);
        notifyAll();
    }

    private ProcessData run(ProcessRequestData request, TriggerType trigger, boolean sync) throws InterruptedException {
        return await(start(request, trigger, sync ? ProcessType.SYNC : ProcessType.ASYNC), sync);
    }

    /**
     * Waits, when asked, until the process has ended or the bounded wait has run out.
     */
    private ProcessData await(ProcessData process, boolean sync) throws InterruptedException {
        long deadline = System.currentTimeMillis() + SYNC_WAIT_MILLIS;
        while (sync && process.getStatus() == ProcessStatus.RUNNING && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        return process;
    }

    private ProcessData process(String id) {
        ProcessData process = processes.get(Long.valueOf(id));
        if (process == null) {
            throw new Failure(404, "Unknown process " + id);
        }
        return process;
    }

    private boolean stopped(ProcessData process) {
        return process.getStatus() == ProcessStatus.FAILED || process.getStatus() == ProcessStatus.TERMINATED;
    }

    private ProcessData rerun(ProcessData old, String version) {
        ProcessRequestData request = new ProcessRequestData(old.getNamespace(), old.getName(),
                version != null ? Integer.valueOf(version) : old.getVersion(), old.getRequestId(), old.getCorrelationId(), old.getInput());
        return start(request, old.getTriggerType(), old.getProcessType());
    }

    private Map<String, Object> removeStep(ProcessData process, Long stepId) {
        if (!process.getSteps().removeIf(s -> s.getStepId().equals(stepId))) {
            throw new Failure(404, "Process %s has no step %s".formatted(process.getProcessId(), stepId));
        }
        steps.remove(stepId);
        positions.remove(stepId);
        boolean queuedWork = queue.removeIf(w -> w.request().getStepId().equals(stepId));
        return Map.of("processId", process.getProcessId(), "removedStepId", stepId, "removedQueuedWork", queuedWork);
    }

    /**
     * Goes on under the version from the position of the step that did not complete, with that
     * step's input.
     */
    private void resume(ProcessData process, Integer version) {
        definition(process.getNamespace(), process.getName(), version);
        StepData unfinished = process.getSteps().reversed().stream().filter(s -> s.getStatus() != StepStatus.COMPLETED)
                .findFirst().orElseThrow(() -> new Failure(400, "Process " + process.getProcessId() + " has no unfinished step"));
        process.setVersion(version);
        process.setStatus(ProcessStatus.RUNNING);
        process.setOutput(null);
        advance(process, positions.get(unfinished.getStepId()), unfinished.getInput());
    }

    private ProcessActionResponseData bulk(String body, String done, Predicate<ProcessData> actsOn,
                                           Consumer<ProcessData> action) throws IOException {
        Map<Long, String> messages = new LinkedHashMap<>();
        int count = 0;
        for (Long id : read(body, new TypeReference<List<Long>>() {
        })) {
            ProcessData process = processes.get(id);
            if (process == null) {
                messages.put(id, "Unknown process");
            } else if (!actsOn.test(process)) {
                messages.put(id, "Not acted on: process is " + process.getStatus());
            } else {
                action.accept(process);
                messages.put(id, done.strip());
                count++;
            }
        }
        return new ProcessActionResponseData(count, messages);
    }

    private List<ProcessData> search(Map<String, String> q) {
        Predicate<ProcessData> matches = p -> true;
        if (q.containsKey("startTimeEpoch")) {
            matches = matches.and(p -> p.getCreatedAt() >= Long.parseLong(q.get("startTimeEpoch")));
        }
        if (q.containsKey("endTimeEpoch")) {
            matches = matches.and(p -> p.getCreatedAt() <= Long.parseLong(q.get("endTimeEpoch")));
        }
        matches = matches.and(listed(q, "namespace", ProcessData::getNamespace))
                .and(listed(q, "processTypes", ProcessData::getProcessType))
                .and(listed(q, "triggerTypes", ProcessData::getTriggerType))
                .and(listed(q, "names", ProcessData::getName))
                .and(listed(q, "processIds", ProcessData::getProcessId))
                .and(listed(q, "correlationIds", ProcessData::getCorrelationId))
                .and(listed(q, "requestIds", ProcessData::getRequestId))
                .and(listed(q, "statuses", ProcessData::getStatus));
        return processes.values().stream().filter(matches)
                .skip(Long.parseLong(q.getOrDefault("offset", "0")))
                .limit(Long.parseLong(q.getOrDefault("limit", String.valueOf(Long.MAX_VALUE))))
                .toList();
    }

    /**
     * A filter on one comma-joined parameter: the field's value must be one of those listed.
     */
    private static Predicate<ProcessData> listed(Map<String, String> q, String key, Function<ProcessData, Object> field) {
        if (!q.containsKey(key)) {
            return p -> true;
        }
        List<String> values = Arrays.asList(q.get(key).split(","));
        return p -> values.contains(String.valueOf(field.apply(p)));
    }
}
