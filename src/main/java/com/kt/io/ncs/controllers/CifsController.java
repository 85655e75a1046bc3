/*
 * Serves REST endpoints under /ncs that create a CIFS server, manage local CIFS users and copy
 * user permissions onto a new share, passing storage calls to the account and share services. Most
 * account operations resolve a share name to its id and then to the owning SVM name. They then
 * grant or remove the user's permission on every share that cifsShareList returns for that name.
 * Results come back as a SimpleMessage whose text is "Success" or a failure reason, and the HTTP
 * status is chosen from that outcome.
 */
package com.kt.io.ncs.controllers;

import com.kt.io.ncs.services.CifsAccountService;
import com.kt.io.ncs.services.ShareService;
import com.kt.io.ncs.views.cifs.acls.Acls;
import com.kt.io.ncs.views.simpleMessage.SimpleMessage;

import java.io.IOException;
import java.util.ArrayList;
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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ncs")
public class CifsController {
    private static final Logger log = LoggerFactory.getLogger(CifsController.class);
    @Autowired
    CifsAccountService cifsAccountService;
    @Autowired
    ShareService shareService;

    //For vserver - cifs_server
    @RequestMapping(value = "/cifs", consumes = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    public ResponseEntity cifsShareCreate(@RequestBody Map<String, String> param) throws Exception {
        SimpleMessage simpleMessage;
        // The cifs name keeps characters 3 to 10 of the prefixed name, which are the first eight
        // characters of svm_name: "abcdefghij" gives "cifs_abcdefgh". An svm_name shorter than
        // eight characters makes substring throw.
        String svmName = "os_" + param.get("svm_name");
        String shareType = param.get("share_type");
        String cifsName = "cifs_" + svmName.substring(3, 11);
        String workGroup = "WORKGROUP";

        // The create call's result is not used; success is judged by asking afterwards whether the
        // server exists.
        cifsAccountService.cifsVserverCreate(svmName, cifsName, workGroup, shareType);
        simpleMessage = new SimpleMessage();

        if (cifsAccountService.cifsServerExist(svmName, shareType)) {
            simpleMessage.setMessage("Success");
            return new ResponseEntity(simpleMessage, HttpStatus.OK);
        } else {
            simpleMessage.setMessage("Fail");
            return new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);
        }
    }

    //For local user - cifs_account
    @RequestMapping(value = "/cifs/{share_type}/account/{share_name}", consumes = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    public ResponseEntity cifsAccountCreate(@PathVariable("share_type") String shareType, @PathVariable("share_name") String shareName, @RequestBody Map<String, String> param) throws IOException, InterruptedException {
        String svmName, userId, password, result;
        ResponseEntity responseEntity;
        userId = param.get("user_id");
        password = param.get("password");
        SimpleMessage simpleMessage;

        simpleMessage = new SimpleMessage();
        // An unknown share ends the request with 400 before any id lookup or user creation.
        if (!cifsAccountService.cifsShareExist(shareName, shareType)) {
            simpleMessage.setMessage("There are no entries matching your query.");
            return new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);
        } else {
            String shareId = shareService.shareIdGetByName(shareName, shareType);
            svmName = shareService.svmNameGetByShareId(shareId, shareType);
            result = cifsAccountService.localUserCreate(userId, svmName, password, shareType);
            // Retries creation every 500 ms while the user is not yet listed on the SVM and the
            // last attempt reported "Success". Any other result ends the loop and becomes the
            // message, and the loop has no attempt limit.
            while (!cifsAccountService.userIdExist(svmName, userId, shareType) && result.equals("Success")) {
                result = cifsAccountService.localUserCreate(userId, svmName, password, shareType);
                Thread.sleep(500);
            }
            simpleMessage.setMessage(result);
            if (result.equals("Success")) {
                // Grants the new user access on each share listed for this name, reusing shareName
                // as the loop variable, so after the loop it holds the last listed share.
                ArrayList<String> sharesName = cifsAccountService.cifsShareList(shareName, shareType);
                int size = sharesName.size();
                for (int index = 0; index < size; index++) {
                    shareName = sharesName.get(index);
                    cifsAccountService.cifsPermissionOperator(svmName, shareName, userId, shareType);
                }
                responseEntity = new ResponseEntity(simpleMessage, HttpStatus.OK);
            } else {
                responseEntity = new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);
            }
        }
        return responseEntity;
    }

    //For local user password change
    @RequestMapping(value = "/cifs/{share_type}/account/{share_name}/{user_id}", consumes = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.PATCH)
    public ResponseEntity cifsAccountPasswordChange(@PathVariable("share_type") String shareType, @PathVariable("share_name") String shareName, @PathVariable("user_id") String userId, @RequestBody Map<String, String> param) throws IOException {
        String password = param.get("password");
        String result;
        SimpleMessage simpleMessage;

        simpleMessage = new SimpleMessage();
        if (!cifsAccountService.cifsShareExist(shareName, shareType)) {
            simpleMessage.setMessage("There are no entries matching your query.");
            return new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);
        } else {
            String shareId = shareService.shareIdGetByName(shareName, shareType);
            String svmName = shareService.svmNameGetByShareId(shareId, shareType);
            // Only an exact "Success" from the service yields 200; any other text is returned as
            // the message with 400.
            result = cifsAccountService.localUserPasswordChange(userId, svmName, password, shareType);
            if (result.equals("Success")) {
                simpleMessage.setMessage(result);
                return new ResponseEntity(simpleMessage, HttpStatus.OK);
            } else {
                simpleMessage.setMessage(result);
                return new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);
            }
        }
    }

    //For local user delete
    @RequestMapping(value = "/cifs/{share_type}/account/{share_name}/{user_id}", method = RequestMethod.DELETE)
    public ResponseEntity cifsAccountDelete(@PathVariable("share_type") String shareType, @PathVariable("share_name") String shareName, @PathVariable("user_id") String userId) throws IOException {
        // No share-existence check comes first here. The user is deleted from the SVM before its
        // permission is removed from each listed share.
        String shareId = shareService.shareIdGetByName(shareName, shareType);
        String svmName = shareService.svmNameGetByShareId(shareId, shareType);
        cifsAccountService.localUserDelete(userId, svmName, shareType);
        ArrayList<String> sharesName = cifsAccountService.cifsShareList(shareName, shareType);
        SimpleMessage simpleMessage;

        simpleMessage = new SimpleMessage();
        // Preset to "Failed" so an early return inside the loop reports failure; it becomes
        // "Success" only after every share passes the check.
        simpleMessage.setMessage("Failed");

        int size = sharesName.size();
        for (int index = 0; index < size; index++) {
            shareName = sharesName.get(index);
            cifsAccountService.userPermissionDelete(shareType, shareName, svmName, userId);
            Acls acls = cifsAccountService.localUserInfo(shareName, shareType);
            boolean exist = false;
            // After the permission removal, exist turns true if the user id is still in this
            // share's ACL list.
            for (String id : acls.getUserIds()) {
                if (id.equals(userId)) {
                    exist = true;
                }
            }
            // A share passes when the user is gone from the SVM or absent from the share's ACL.
            // Only when both still show the user does the request stop with 400. An empty share
            // list skips the loop and returns Success.
            if (!cifsAccountService.userIdExist(svmName, userId, shareType) || !exist) {
                continue;
            } else {
                return new ResponseEntity(simpleMessage, HttpStatus.BAD_REQUEST);
            }
        }

        simpleMessage.setMessage("Success");
        return new ResponseEntity(simpleMessage, HttpStatus.OK);
    }

    //For local user information
    @RequestMapping(value = "/cifs/{share_type}/account/{share_name}", method = RequestMethod.GET)
    public @ResponseBody
    Acls cifsAccountList(@PathVariable("share_type") String shareType, @PathVariable("share_name") String shareName) throws IOException {
        // Returns the service's ACL view of the named share directly as the JSON body.
        Acls acls = cifsAccountService.localUserInfo(shareName, shareType);
        return acls;
    }

    //For initial share permission
    @RequestMapping(value = "/cifs/{share_type}/share", consumes = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    public @ResponseBody
    SimpleMessage afterShareMade(@PathVariable("share_type") String shareType, @RequestBody Map<String, String> param) throws IOException, InterruptedException {
        String shareName = param.get("share_name");
        String shareId = shareService.shareIdGetByName(shareName, shareType);
        String svmName = shareService.svmNameGetByShareId(shareId, shareType);
        SimpleMessage simpleMessage;

        simpleMessage = new SimpleMessage();
        // The new share is removed from its own name group, and the first remaining share serves
        // as the template whose users are copied. List.remove with a String removes only the first
        // equal entry.
        ArrayList<String> shareList = cifsAccountService.cifsShareList(shareName, shareType);
        shareList.remove(shareName);
        if (shareList.isEmpty()) {
            simpleMessage.setMessage("No Account Exist");
            return simpleMessage;
        }
        String sampleShare = shareList.get(0);
        Acls acls = cifsAccountService.localUserInfo(sampleShare, shareType);
        // Both an empty list and a template share with no user id list end with "No Account Exist"
        // before any permission is set.
        if (acls.getUserIds() == null) {
            simpleMessage.setMessage("No Account Exist");
            return simpleMessage;
        }

        // Each template user gets permission on the new share, on the SVM resolved from the new
        // share's id.
        for (String userId : acls.getUserIds()) {
            cifsAccountService.cifsPermissionOperator(svmName, shareName, userId, shareType);
        }

        simpleMessage.setMessage("Permission operation's done");
        return simpleMessage;
    }
}
