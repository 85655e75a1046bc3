// Stand-in for the storage cluster, for local runs and tests: one state in memory, seeded from
// cluster.json, served by its REST API on port 80 (here) and by its CLI over SSH on port 22 (Cli).
package cluster;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Each REST request runs under a lock on the one shared object: serve checks Basic credentials
 * against account and password, turns the path into a route key with {id} placeholders, and route
 * answers by that key, with any Fault becoming a JSON error whose code is its status. SSH logins
 * use the same account and password, and each shell or command gets a Cli over this same object.
 */
public class Cluster {
    public static class Svm { public String name, uuid, cifsServer; }
    public static class Volume { public String name, uuid, svm, qosPolicy; public long size, used; }
    public static class Share { public String svm, name; public List<String> acl = new ArrayList<>(); }
    public static class User { public String svm, name, password; }
    public static class Policy { public String uuid, name, svm; public int iops, mbps; }

    public String account, password;
    public List<Svm> svms = new ArrayList<>();
    public List<Volume> volumes = new ArrayList<>();
    public List<Share> shares = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<Policy> policies = new ArrayList<>();

    static final ObjectMapper JSON = new ObjectMapper();

    public static void main(String[] args) throws Exception {
        Cluster state = JSON.readValue(new File(args.length > 0 ? args[0] : "cluster.json"), Cluster.class);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/api/", exchange -> {
            try (exchange) {
                synchronized (state) {
                    state.serve(exchange);
                }
            }
        });
        http.start();
        SshServer ssh = SshServer.setUpDefaultServer();
        ssh.setHost("127.0.0.1");
        ssh.setPort(22);
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("target/hostkey.ser")));
        ssh.setPasswordAuthenticator((user, pw, session) -> state.account.equals(user) && state.password.equals(pw));
        ssh.setShellFactory(channel -> new Cli(state, null));
        ssh.setCommandFactory((channel, command) -> new Cli(state, command));
        ssh.start();
        System.out.println("storage cluster stand-in: REST on 127.0.0.1:80, CLI on 127.0.0.1:22");
        Thread.currentThread().join();
    }

    Svm svm(String name) {
        return svms.stream().filter(s -> s.name.equals(name) || s.uuid.equals(name)).findFirst().orElse(null);
    }

    Share share(String svm, String name) {
        return shares.stream().filter(s -> s.svm.equals(svm) && s.name.equals(name)).findFirst().orElse(null);
    }

    User user(String svm, String name) {
        return users.stream().filter(u -> u.svm.equals(svm) && u.name.equals(name)).findFirst().orElse(null);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static Map<String, Object> collection(List<?> records) {
        return map("records", records, "num_records", records.size());
    }

    Map<String, Object> svmRef(String name) {
        return map("name", name, "uuid", svm(name).uuid);
    }

    static class Fault extends RuntimeException {
        final int status;

        Fault(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static <T> T found(T entry, String what) {
        if (entry == null) {
            throw new Fault(404, "entry doesn't exist: " + what);
        }
        return entry;
    }

    void serve(HttpExchange exchange) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((account + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, map("error", map("message", "not authorized for that account", "code", "6")));
            return;
        }
        String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
        String query = exchange.getRequestURI().getQuery();
        // Only a query that starts with name= is honoured, and everything after it is taken as the
        // name; other query parameters, which the real REST API accepts as field filters, are
        // ignored here.
        String name = query != null && query.startsWith("name=") ? query.substring(5) : null;
        byte[] request = exchange.getRequestBody().readAllBytes();
        JsonNode body = JSON.readTree(request.length == 0 ? "{}".getBytes() : request);
        String route = exchange.getRequestMethod() + " " + String.join("/", path).replaceAll("^(storage/(volumes|qos/policies)|protocols/cifs/shares)/[^/]+", "$1/{id}")
                .replaceAll("^(protocols/cifs/shares/\\{id})/[^/]+/acls$", "$1/{share}/acls");
        try {
            reply(exchange, route.startsWith("POST") ? 201 : 200, route(route, path, name, body));
        } catch (Fault e) {
            reply(exchange, e.status, map("error", map("message", e.getMessage(), "code", String.valueOf(e.status))));
        }
    }

    Object route(String route, String[] path, String name, JsonNode body) {
        switch (route) {
            case "GET protocols/cifs/shares/{id}": {
                Svm svm = found(svm(path[3]), path[3]);
                return collection(shares.stream().filter(s -> s.svm.equals(svm.name))
                        .map(s -> map("name", s.name, "svm", svmRef(svm.name))).collect(Collectors.toList()));
            }
            case "GET protocols/cifs/shares/{id}/{share}/acls": {
                Share share = found(share(found(svm(path[3]), path[3]).name, path[4]), path[4]);
                // Every entry is reported with full_control and type windows whatever was stored,
                // since only the user name is kept; a real cluster reports each entry's own
                // permission and type.
                return collection(share.acl.stream().map(u -> map("user_or_group", u, "type", "windows", "permission", "full_control"))
                        .collect(Collectors.toList()));
            }
            case "GET storage/volumes":
                return collection(volumes.stream().filter(v -> name == null || v.name.equals(name))
                        .map(v -> map("uuid", v.uuid, "name", v.name, "svm", svmRef(v.svm))).collect(Collectors.toList()));
            case "GET storage/volumes/{id}": {
                Volume v = volume(path[2]);
                Policy p = policies.stream().filter(q -> q.uuid.equals(v.qosPolicy)).findFirst().orElse(null);
                return map("uuid", v.uuid, "name", v.name, "svm", svmRef(v.svm),
                        "space", map("size", v.size, "available", v.size - v.used, "used", v.used),
                        "qos", map("policy", p == null ? map() : map("uuid", p.uuid, "name", p.name)));
            }
            case "PATCH storage/volumes/{id}":
                volume(path[2]).qosPolicy = policy(body.path("qos").path("policy").path("uuid").asText()).uuid;
                return map();
            case "GET storage/qos/policies":
                return collection(policies.stream().filter(p -> name == null || p.name.equals(name))
                        .map(p -> map("uuid", p.uuid, "name", p.name)).collect(Collectors.toList()));
            case "POST storage/qos/policies": {
                Policy p = new Policy();
                p.svm = found(svm(body.path("svm").path("uuid").asText()), "svm").name;
                p.name = body.path("name").asText();
                if (policies.stream().anyMatch(q -> q.name.equals(p.name))) {
                    throw new Fault(409, "duplicate entry: policy group " + p.name);
                }
                p.uuid = UUID.randomUUID().toString();
                limits(p, body);
                policies.add(p);
                return collection(List.of(map("uuid", p.uuid, "name", p.name)));
            }
            case "GET storage/qos/policies/{id}": {
                Policy p = policy(path[3]);
                return map("uuid", p.uuid, "name", p.name, "svm", svmRef(p.svm),
                        "fixed", map("max_throughput_iops", p.iops, "max_throughput_mbps", p.mbps));
            }
            case "PATCH storage/qos/policies/{id}":
                limits(policy(path[3]), body);
                return map();
            case "DELETE storage/qos/policies/{id}": {
                Policy p = policy(path[3]);
                policies.remove(p);
                volumes.stream().filter(v -> p.uuid.equals(v.qosPolicy)).forEach(v -> v.qosPolicy = null);
                return map();
            }
            default:
                throw new Fault(404, "no such API: " + route);
        }
    }

    Volume volume(String uuid) {
        return found(volumes.stream().filter(v -> v.uuid.equals(uuid)).findFirst().orElse(null), "volume " + uuid);
    }

    Policy policy(String uuid) {
        return found(policies.stream().filter(p -> p.uuid.equals(uuid)).findFirst().orElse(null), "policy " + uuid);
    }

    static void limits(Policy p, JsonNode body) {
        p.iops = body.path("fixed").path("max_throughput_iops").asInt();
        p.mbps = body.path("fixed").path("max_throughput_mbps").asInt();
    }

    static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
