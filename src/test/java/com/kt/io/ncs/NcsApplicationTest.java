/*
 * Runs the service against a local storage cluster and a Kafka broker and checks each job by its
 * effect on the cluster. Requests reach the service over HTTP through call or as Kafka events
 * through send. Results are read back from the cluster's own REST API through cluster, acl and
 * policy. Events are handled asynchronously, so event tests poll with await. All tests share one
 * Spring context and the cluster's data, and they expect users such as alice, bob, carol and erin
 * to be present on the project shares at the start.
 */
package com.kt.io.ncs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.io.ncs.components.EndpointManager;
import com.kt.io.ncs.services.CifsAccountService;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The jobs of the service, run against the stand-ins that stubs/start.sh starts: the storage
 * cluster's (REST on localhost:80, CLI over SSH on localhost:22) and the Kafka broker.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class NcsApplicationTest {
    /**
     * Share types that the service turns into a cluster endpoint and a disc type; only the event
     * test uses HDD.
     */
    static final String SSD = "localhost-SSD", HDD = "localhost-HDD";
    /**
     * Upper bound for calls that go over SSH to the CLI; assertTimeoutPreemptively fails the test
     * after it instead of blocking.
     */
    static final Duration LIMIT = Duration.ofSeconds(60);
    /**
     * Uuids of the SVMs that hold the project01 and project02 shares; acl needs them because the
     * ACL path names the SVM by uuid.
     */
    static final String SVM1 = "3a1e56f2-0b7c-11ee-8c1d-005056a7e001", SVM2 = "3a1e56f2-0b7c-11ee-8c1d-005056a7e002";

    @Autowired
    ApplicationContext context;
    @Autowired
    TestRestTemplate rest;
    @Autowired
    KafkaTemplate<byte[], byte[]> kafkaTemplate;
    @Value("${spring.cloud.stream.bindings.input.destination}")
    String inputTopic;
    /**
     * These are the same credentials AuthManager reads, so the tests can query the cluster
     * directly.
     */
    @Value("${api.rest.account}")
    String clusterAccount;
    @Value("${api.rest.password}")
    String clusterPassword;

    /**
     * Sets NcsApplication's static applicationContext to this test's context, so code that looks
     * beans up through that field finds these beans.
     */
    @BeforeEach
    void joinContext() {
        NcsApplication.applicationContext = context;
    }

    /**
     * Sets a JSON content type only when there is a body. TestRestTemplate returns 4xx and 5xx
     * responses instead of throwing, which lets tests check error statuses and bodies.
     */
    ResponseEntity<String> call(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        if (body != null) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }
        return rest.exchange("/ncs" + path, method, new HttpEntity<>(body, headers), String.class);
    }

    JsonNode json(ResponseEntity<String> response) throws Exception {
        return new ObjectMapper().readTree(response.getBody());
    }

    /**
     * Queries the cluster directly, bypassing the service, so checks see what the cluster actually
     * holds.
     */
    JsonNode cluster(String path) {
        return rest.withBasicAuth(clusterAccount, clusterPassword).getForObject("http://localhost/api/" + path, JsonNode.class);
    }

    /**
     * findValuesAsText gathers every "user_or_group" value in document order, so tests can compare
     * whole lists.
     */
    List<String> acl(String svmUuid, String share) {
        return cluster("protocols/cifs/shares/" + svmUuid + "/" + share + "/acls").findValuesAsText("user_or_group");
    }

    /**
     * Returns null when the name query has no records. Otherwise it returns the full record
     * fetched by uuid, which tests read "fixed" and "uuid" from.
     */
    JsonNode policy(String name) {
        JsonNode records = cluster("storage/qos/policies?name=" + name).get("records");
        return records.isEmpty() ? null : cluster("storage/qos/policies/" + records.get(0).get("uuid").asText());
    }

    /**
     * The "type" header names the event. get() waits for the broker's acknowledgement, so any
     * polling starts with the event already on the topic.
     */
    void send(String type, String payload) throws Exception {
        kafkaTemplate.send(MessageBuilder.withPayload(payload.getBytes()).setHeader(KafkaHeaders.TOPIC, inputTopic).setHeader("type", type).build()).get();
    }

    /**
     * Polls up to 60 times, 500 ms apart, about 30 seconds in all, and stops as soon as the
     * condition holds. The last assertion checks once more.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Thread.sleep(500);
        }
        assertThat(done.getAsBoolean()).isTrue();
    }

    /**
     * An unknown SVM such as project99 gives 400 with the message "Fail".
     */
    @Test
    void cifsServerCreate() throws Exception {
        ResponseEntity<String> created = call(HttpMethod.POST, "/cifs", Map.of("svm_name", "project03", "share_type", SSD));
        assertEquals(HttpStatus.OK, created.getStatusCode());
        assertEquals("Success", json(created).get("message").asText());

        ResponseEntity<String> unknownSvm = call(HttpMethod.POST, "/cifs", Map.of("svm_name", "project99", "share_type", SSD));
        assertEquals(HttpStatus.BAD_REQUEST, unknownSvm.getStatusCode());
        assertEquals("Fail", json(unknownSvm).get("message").asText());
    }

    /**
     * Adding dave through vol_project01_a must grant him both project01 shares. A repeat gives the
     * CLI's "Error:" line, and an unknown share passes the CLI's no-entries text through
     * unchanged.
     */
    @Test
    void cifsAccountCreateGivesEveryShareOfItsSvm() throws Exception {
        ResponseEntity<String> created = call(HttpMethod.POST, "/cifs/" + SSD + "/account/vol_project01_a", Map.of("user_id", "dave", "password", "dave-pw1"));
        assertEquals("Success", json(created).get("message").asText());
        assertThat(acl(SVM1, "vol_project01_a")).contains("dave");
        assertThat(acl(SVM1, "vol_project01_b")).contains("dave");

        ResponseEntity<String> again = call(HttpMethod.POST, "/cifs/" + SSD + "/account/vol_project01_a", Map.of("user_id", "dave", "password", "dave-pw1"));
        assertEquals(HttpStatus.BAD_REQUEST, again.getStatusCode());
        assertThat(json(again).get("message").asText()).startsWith("Error:");

        ResponseEntity<String> unknownShare = call(HttpMethod.POST, "/cifs/" + SSD + "/account/no_such_share", Map.of("user_id", "dave", "password", "dave-pw1"));
        assertEquals(HttpStatus.BAD_REQUEST, unknownShare.getStatusCode());
        assertEquals("There are no entries matching your query.", json(unknownShare).get("message").asText());
    }

    /**
     * For an unknown user, the CLI reports the error before asking for a password. A caller
     * waiting for the prompt would block, so the preemptive timeout bounds the call.
     */
    @Test
    void cifsAccountPasswordChange() throws Exception {
        ResponseEntity<String> changed = call(HttpMethod.PATCH, "/cifs/" + SSD + "/account/vol_project01_a/alice", Map.of("password", "alice-pw2"));
        assertEquals(HttpStatus.OK, changed.getStatusCode());
        assertEquals("Success", json(changed).get("message").asText());

        ResponseEntity<String> unknownUser = assertTimeoutPreemptively(LIMIT, () -> call(HttpMethod.PATCH, "/cifs/" + SSD + "/account/vol_project01_a/nobody", Map.of("password", "nobody-pw2")));
        assertEquals(HttpStatus.BAD_REQUEST, unknownUser.getStatusCode());
        assertThat(json(unknownUser).get("message").asText()).startsWith("Error:");
    }

    /**
     * Deleting carol must clear her from both project01 shares, not only the one named in the
     * path.
     */
    @Test
    void cifsAccountDeleteTakesItsPermissions() throws Exception {
        ResponseEntity<String> deleted = call(HttpMethod.DELETE, "/cifs/" + SSD + "/account/vol_project01_a/carol", null);
        assertEquals("Success", json(deleted).get("message").asText());
        assertThat(acl(SVM1, "vol_project01_a")).doesNotContain("carol");
        assertThat(acl(SVM1, "vol_project01_b")).doesNotContain("carol");
    }

    @Test
    void cifsAccountList() throws Exception {
        JsonNode acls = json(call(HttpMethod.GET, "/cifs/" + SSD + "/account/vol_project02_a", null));
        assertEquals(2, acls.get("records").asInt());
        assertEquals("[\"bob\",\"erin\"]", acls.get("user_ids").toString());
    }

    /**
     * A new share must get exactly the users of another share on its SVM, bob then erin, in that
     * order.
     */
    @Test
    void newShareGetsTheUsersOfAnotherShare() throws Exception {
        ResponseEntity<String> done = call(HttpMethod.POST, "/cifs/" + SSD + "/share", Map.of("share_name", "vol_project02_b"));
        assertEquals(HttpStatus.OK, done.getStatusCode());
        assertEquals(List.of("bob", "erin"), acl(SVM2, "vol_project02_b"));

        ResponseEntity<String> onlyShare = call(HttpMethod.POST, "/cifs/" + SSD + "/share", Map.of("share_name", "vol_project04_a"));
        assertEquals("No Account Exist", json(onlyShare).get("message").asText());

        // assertTimeoutPreemptively rethrows the exception from its body, so assertThrows sees the
        // IOException itself.
        CifsAccountService service = context.getBean(CifsAccountService.class);
        assertThrows(IOException.class, () -> assertTimeoutPreemptively(LIMIT, () -> service.cifsPermissionOperator("os_project02", "vol_project02_b", "ghost", SSD)));
    }

    /**
     * Breaks SSH login by reflection, and every CLI-backed endpoint must then answer 500 within
     * the limit. The finally block restores the password because the cached Spring context is
     * reused by later tests.
     */
    @Test
    void failedSshLoginEndsTheCallWithAnError() {
        EndpointManager endpointManager = context.getBean(EndpointManager.class);
        Object password = ReflectionTestUtils.getField(endpointManager, "sshPassword");
        ReflectionTestUtils.setField(endpointManager, "sshPassword", "wrong-pw");
        try {
            assertTimeoutPreemptively(LIMIT, () -> {
                assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, call(HttpMethod.POST, "/cifs", Map.of("svm_name", "project03", "share_type", SSD)).getStatusCode());
                assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, call(HttpMethod.POST, "/cifs/" + SSD + "/account/vol_project01_a", Map.of("user_id", "hank", "password", "hank-pw1")).getStatusCode());
                assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, call(HttpMethod.PATCH, "/cifs/" + SSD + "/account/vol_project01_a/alice", Map.of("password", "alice-pw3")).getStatusCode());
                assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, call(HttpMethod.POST, "/cifs/" + SSD + "/share", Map.of("share_name", "vol_project02_c")).getStatusCode());
            });
        } finally {
            ReflectionTestUtils.setField(endpointManager, "sshPassword", password);
        }
    }

    /**
     * Before creation, GET gives 204. SSD size 500 gives 8000 IOPS and 250 MB/s, size 2000 gives
     * 10000 and 310, and after DELETE, GET gives 204 again, matching the QosManagerTest rows.
     */
    @Test
    void qosPolicyLifecycle() throws Exception {
        assertEquals(HttpStatus.NO_CONTENT, call(HttpMethod.GET, "/qos/" + SSD + "/vol_project01_a", null).getStatusCode());
        assertEquals(HttpStatus.BAD_REQUEST, call(HttpMethod.POST, "/qos", Map.of("share_name", "no_such_share", "share_type", SSD, "size", 500)).getStatusCode());

        assertEquals(HttpStatus.OK, call(HttpMethod.POST, "/qos", Map.of("share_name", "vol_project01_a", "share_type", SSD, "size", 500)).getStatusCode());
        JsonNode made = policy("vol_project01_a");
        // Compares the JSON text, so field order matters as well as the values.
        assertEquals("{\"max_throughput_iops\":8000,\"max_throughput_mbps\":250}", made.get("fixed").toString());
        // The volume's qos.policy.uuid must equal the new policy's uuid.
        assertEquals(made.get("uuid"), cluster("storage/volumes/7b2d0c10-0b7c-11ee-8c1d-005056a7f011").at("/qos/policy/uuid"));

        assertEquals(HttpStatus.OK, call(HttpMethod.PATCH, "/qos", Map.of("share_name", "vol_project01_a", "share_type", SSD, "size", 2000)).getStatusCode());
        JsonNode shown = json(call(HttpMethod.GET, "/qos/" + SSD + "/vol_project01_a", null));
        assertEquals("{\"max_throughput_iops\":10000,\"max_throughput_mbps\":310}", shown.get("fixed").toString());

        assertEquals(HttpStatus.OK, call(HttpMethod.DELETE, "/qos/" + SSD + "/vol_project01_a", null).getStatusCode());
        assertThat(policy("vol_project01_a")).isNull();
        assertEquals(HttpStatus.NO_CONTENT, call(HttpMethod.GET, "/qos/" + SSD + "/vol_project01_a", null).getStatusCode());
    }

    @Test
    void shareUsage() throws Exception {
        JsonNode usage = json(call(HttpMethod.GET, "/share/" + SSD + "/vol_project01_b/usage", null));
        // size minus used gives available: 53687091200 - 1073741824 = 52613349376.
        assertEquals(53687091200L, usage.get("size").asLong());
        assertEquals(1073741824L, usage.get("used").asLong());
        assertEquals(52613349376L, usage.get("available").asLong());
    }

    /**
     * The id lookup yields "null", so the cluster is asked for volume null, and its 404 and error
     * body must reach the caller.
     */
    @Test
    void clusterErrorComesBackWithItsStatusAndBody() throws Exception {
        ResponseEntity<String> missing = call(HttpMethod.GET, "/share/" + SSD + "/no_such_share/usage", null);
        assertEquals(HttpStatus.NOT_FOUND, missing.getStatusCode());
        assertThat(json(missing).at("/error/message").asText()).contains("volume null");
    }

    /**
     * For HDD, size 2000 gives 2000 IOPS and 125 MB/s. Size 5000 reaches the 3000 IOPS cap, and
     * VolumeRemoved deletes the policy.
     */
    @Test
    void volumeEventsMakeModifyAndRemoveThePolicy() throws Exception {
        send("VolumePlaced", "{\"shareName\":\"vol_project02_a\",\"shareType\":\"" + HDD + "\",\"size\":2000}");
        await(() -> policy("vol_project02_a") != null);
        assertEquals("{\"max_throughput_iops\":2000,\"max_throughput_mbps\":125}", policy("vol_project02_a").get("fixed").toString());

        send("QosModified", "{\"shareName\":\"vol_project02_a\",\"shareType\":\"" + HDD + "\",\"size\":5000}");
        await(() -> policy("vol_project02_a").at("/fixed/max_throughput_iops").asInt() == 3000);

        send("VolumeRemoved", "{\"shareName\":\"vol_project02_a\",\"shareType\":\"" + HDD + "\"}");
        await(() -> policy("vol_project02_a") == null);
    }

    @Test
    void cifsAccountPermittedEventGivesTheNewShareItsUsers() throws Exception {
        send("CifsAccountPermitted", "{\"shareName\":\"vol_project02_c\",\"shareType\":\"" + SSD + "\"}");
        await(() -> acl(SVM2, "vol_project02_c").equals(List.of("bob", "erin")));
    }

    /**
     * The policy for vol_project02_b appearing shows the consumer kept running after the unknown
     * VolumeResized event, which must not create a policy.
     */
    @Test
    void otherEventsAreIgnoredAndTheServiceGoesOn() throws Exception {
        send("VolumeResized", "{\"shareName\":\"vol_project01_b\",\"shareType\":\"" + SSD + "\",\"size\":1000}");
        send("VolumePlaced", "{\"shareName\":\"vol_project02_b\",\"shareType\":\"" + SSD + "\",\"size\":1000}");
        await(() -> policy("vol_project02_b") != null);
        assertThat(policy("vol_project01_b")).isNull();
    }
}
