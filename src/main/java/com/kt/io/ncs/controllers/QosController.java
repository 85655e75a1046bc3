/*
 * Handles QoS policy requests under /ncs: it creates a policy sized from the share and attaches it
 * to the share's volume, and it resizes, reads and deletes policies. Each request finds the policy
 * through the service from the share name and type. Creation also resolves the share id and its
 * SVM id first. The policy must be created before its id can be looked up and patched onto the
 * volume.
 */
package com.kt.io.ncs.controllers;

import com.kt.io.ncs.services.QosPolicyService;
import com.kt.io.ncs.services.ShareService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("ncs")
public class QosController {
    private static final Logger log = LoggerFactory.getLogger(QosController.class);
    @Autowired
    ShareService shareService;
    @Autowired
    QosPolicyService qosPolicyService;

    //For the share fixed IOPS
    @RequestMapping(value = "/qos", consumes = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    public ResponseEntity qosManagerPost(@RequestBody(required = false) Map<String, Object> param) {
        log.info("This is QOS-POST Module");

        // The body is optional in the mapping, but with no body param is null and this get throws
        // NullPointerException.
        String shareName = (String) param.get("share_name");
        String shareType = (String) param.get("share_type");
        log.info("shareName :" + shareName);
        // size must arrive as a JSON integer; a missing size fails on unboxing, and a string or
        // decimal value fails the cast.
        int size = (int) param.get("size");

        String shareUuid = shareService.shareIdGetByName(shareName, shareType);
        // A share id equal to the literal text "null" ends the request with 400 before any policy
        // is made.
        if (shareUuid.equals("null")) {
            return new ResponseEntity(HttpStatus.BAD_REQUEST);
        }

        String svmUuid = shareService.svmIdGetByShareId(shareUuid, shareType);
        // The maker's response is only logged; the caller receives the result of the volume patch
        // instead.
        String responseMakingPolicy = qosPolicyService.policyMaker(svmUuid, shareName, shareType, size);
        log.info(responseMakingPolicy);


        // The id is looked up only after creation, so the new policy can be found and attached to
        // the share's volume.
        String policyUuid = qosPolicyService.policyIdGet(shareName, shareType);
        ResponseEntity result = qosPolicyService.patchQosVolume(shareUuid, policyUuid, shareType);
        return result;
    }

    //For policy update
    @RequestMapping(value = "/qos", consumes = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.PATCH)
    public ResponseEntity qosManagerPatch(@RequestBody(required = false) Map<String, Object> param) {
        log.info("This is QOS-PATCH Module");

        String shareName = (String) param.get("share_name");
        String shareType = (String) param.get("share_type");
        int size = (int) param.get("size");

        String policyUuid = qosPolicyService.policyIdGet(shareName, shareType);
        // Only the policy's limits are recomputed from the new size; unlike creation, no volume
        // patch follows.
        ResponseEntity result = qosPolicyService.policyModify(policyUuid, shareType, size);
        return result;
    }

    //For the policy output
    @RequestMapping(value = "/qos/{share_type}/{share_name}", method = RequestMethod.GET)
    public ResponseEntity qosManagerGet(@PathVariable("share_type") String shareType, @PathVariable("share_name") String shareName) {
        log.info("This is QOS-GET Module");

        String policyUuid = qosPolicyService.policyIdGet(shareName, shareType);
        // A null id gives 204 with no body. This checks Java null, unlike the "null" text
        // comparison in the create path.
        if (policyUuid == null) {
            return new ResponseEntity(HttpStatus.NO_CONTENT);
        }
        ResponseEntity result = qosPolicyService.policyInfo(policyUuid, shareType);
        return result;
    }

    //For the policy delete
    @RequestMapping(value = "/qos/{share_type}/{share_name}", method = RequestMethod.DELETE)
    public ResponseEntity qosManagerDelete(@PathVariable("share_type") String shareType, @PathVariable("share_name") String shareName) {
        log.info("This is QOS-DELETE Module");

        // Deletion finds the policy with policyIdGetByName rather than policyIdGet, and passes the
        // id on without a null check.
        String policyUuid = qosPolicyService.policyIdGetByName(shareName, shareType);
        ResponseEntity result = qosPolicyService.policyRemove(policyUuid, shareType);
        return result;
    }
}
