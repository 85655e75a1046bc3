/*
 * Manages QoS policies on the cluster, one per share and named after it. policyMaker creates a
 * policy, and policyIdGet finds its uuid by name. patchQosVolume attaches that uuid to a volume,
 * and policyModify, policyInfo and policyRemove act on the policy by uuid. EndpointManager gives
 * the base URL and disc type for each share type, QosManager gives the limits, and exchange logs
 * every request and adds authentication.
 */
package com.kt.io.ncs.services;

import com.kt.io.ncs.components.AuthManager;
import com.kt.io.ncs.components.EndpointManager;
import com.kt.io.ncs.components.QosManager;
import com.kt.io.ncs.models.policyMap.PolicyMap;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class QosPolicyService {
    private static final Logger log = LoggerFactory.getLogger(QosPolicyService.class);

    @Autowired
    AuthManager authManager;

    @Autowired
    EndpointManager endpointManager;

    @Autowired
    QosManager qosManager;

    @Autowired
    RestTemplate restTemplate;

    //The policy is named after its share
    public String policyMaker(String svmUuid, String shareName, String shareType, int size) {
        // Map.of throws NullPointerException on any null value, so a null svmUuid or shareName
        // fails before a request is sent.
        Map<String, Object> body = Map.of("name", shareName, "svm", Map.of("uuid", svmUuid), "fixed", fixedLimits(shareType, size));
        return exchange(policiesUrl(shareType), HttpMethod.POST, body, String.class).getBody();
    }

    /**
     * Returns the uuid of the first policy with that name, or null when none matches, so callers
     * must handle null.
     */
    public String policyIdGet(String shareName, String shareType) {
        PolicyMap policyMap = exchange(policiesUrl(shareType) + "?name=" + shareName, HttpMethod.GET, null, PolicyMap.class).getBody();
        if (policyMap.getNumRecords() == 0) {
            return null;
        }
        return policyMap.getRecords().get(0).getUuid();
    }

    public String policyIdGetByName(String shareName, String shareType) {
        return policyIdGet(shareName, shareType);
    }

    public ResponseEntity patchQosVolume(String shareUuid, String policyUuid, String shareType) {
        // PATCHing {"qos": {"policy": {"uuid": policyUuid}}} onto the volume attaches the policy.
        Map<String, Object> body = Map.of("qos", Map.of("policy", Map.of("uuid", policyUuid)));
        return exchange(endpointManager.getEndpoint(shareType) + "/api/storage/volumes/" + shareUuid, HttpMethod.PATCH, body, String.class);
    }

    /**
     * Replaces only the fixed limits, recomputed from the new size; the policy's name and SVM stay
     * as they are.
     */
    public ResponseEntity policyModify(String policyUuid, String shareType, int size) {
        Map<String, Object> body = Map.of("fixed", fixedLimits(shareType, size));
        return exchange(policiesUrl(shareType) + "/" + policyUuid, HttpMethod.PATCH, body, String.class);
    }

    public ResponseEntity policyInfo(String policyUuid, String shareType) {
        return exchange(policiesUrl(shareType) + "/" + policyUuid, HttpMethod.GET, null, String.class);
    }

    public ResponseEntity policyRemove(String policyUuid, String shareType) {
        return exchange(policiesUrl(shareType) + "/" + policyUuid, HttpMethod.DELETE, null, String.class);
    }

    /**
     * getIops runs first because getThroughput takes its result. For example, an SSD disc type
     * with size 1200 gives 9600 IOPS and 300 MB/s in QosManagerTest.
     */
    private Map<String, Object> fixedLimits(String shareType, int size) {
        String discType = endpointManager.getDiscType(shareType);
        int iops = qosManager.getIops(size, discType);
        return Map.of("max_throughput_iops", iops, "max_throughput_mbps", qosManager.getThroughput(size, iops, discType));
    }

    //  /api/storage/qos/policies
    private String policiesUrl(String shareType) {
        return endpointManager.getEndpoint(shareType) + "/api/storage/qos/policies";
    }

    /**
     * Every call gets new headers. A null body sends headers only, which is how GET and DELETE are
     * sent here.
     */
    private <T> ResponseEntity<T> exchange(String url, HttpMethod method, Object body, Class<T> type) {
        log.info("API : " + method + " " + url);
        HttpHeaders header = new HttpHeaders();
        header.setBasicAuth(authManager.getAuthBasic());
        return restTemplate.exchange(url, method, new HttpEntity<>(body, header), type);
    }
}
