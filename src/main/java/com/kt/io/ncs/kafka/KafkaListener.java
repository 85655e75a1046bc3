/*
 * Receives Spring Cloud Stream messages on the Sink input and routes each one by its 'type' header
 * to one of the overloaded handle methods, which get the payload already converted to the matching
 * event class. Each handler reads the share name and share type, then drives the injected share,
 * QoS policy and CIFS account services. A placed volume gets a new QoS policy attached, a QoS
 * change resizes that policy, and a removed volume has its policy deleted. A permitted CIFS
 * account copies user permissions from another share onto the new one. The String handler has no
 * condition and an empty body, so whatever it receives is dropped.
 */
package com.kt.io.ncs.kafka;

import com.kt.io.ncs.events.CifsAccountPermitted;
import com.kt.io.ncs.events.QosModified;
import com.kt.io.ncs.events.VolumePlaced;
import com.kt.io.ncs.events.VolumeRemoved;
import com.kt.io.ncs.services.CifsAccountService;
import com.kt.io.ncs.services.QosPolicyService;
import com.kt.io.ncs.services.ShareService;
import com.kt.io.ncs.views.cifs.acls.Acls;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.cloud.stream.messaging.Sink;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Service;

@Service
public class KafkaListener {
    private static final Logger log = LoggerFactory.getLogger(KafkaListener.class);

    @Autowired
    ShareService shareService;
    @Autowired
    QosPolicyService qosPolicyService;
    @Autowired
    CifsAccountService cifsAccountService;

    @StreamListener(target = Sink.INPUT , condition = "headers['type']=='VolumePlaced'")
    public void handle(@Payload VolumePlaced volumePlaced) {
        // A null payload stops the handler before any service call.
        if (volumePlaced == null){ return; }
        log.info("[SUB] VolumePlaced : " + volumePlaced.getShareName());
        String shareName = volumePlaced.getShareName();
        String shareType = volumePlaced.getShareType();
        int size = volumePlaced.getSize();
        String shareUuid = shareService.shareIdGetByName(shareName, shareType);
        // The check compares against the text "null", not a null reference, and stops before any
        // policy is created.
        if(shareUuid.equals("null")){ return; }
        String svmUuid = shareService.svmIdGetByShareId(shareUuid, shareType);
        // The policy must be created first, because the next line looks up its uuid by share name
        // and type.
        String responseMakingPolicy = qosPolicyService.policyMaker(svmUuid, shareName, shareType, size);
        System.out.println(responseMakingPolicy);
        String policyUuid = qosPolicyService.policyIdGet(shareName, shareType);
        // Attaching the policy needs the volume uuid from the first lookup and the policy uuid
        // that was just fetched.
        qosPolicyService.patchQosVolume(shareUuid, policyUuid, shareType);
    }

    @StreamListener(target = Sink.INPUT, condition = "headers['type']=='QosModified'")
    public void handle(@Payload QosModified qosModified) {
        if (qosModified == null) {return;}
        log.info("[SUB] QosModified : " + qosModified.getShareName());
        String shareName = qosModified.getShareName();
        String shareType = qosModified.getShareType();
        int size = qosModified.getSize();
        // Uses the same name-based lookup as the VolumePlaced handler, then applies the new size
        // to the existing policy.
        String policyUuid = qosPolicyService.policyIdGet(shareName, shareType);
        qosPolicyService.policyModify(policyUuid, shareType, size);
    }

    @StreamListener(target = Sink.INPUT, condition = "headers['type']=='VolumeRemoved'")
    public void handle(@Payload VolumeRemoved volumeRemoved) {
        if (volumeRemoved == null) {return;}
        log.info("[SUB] VolumeRemoved : " + volumeRemoved.getShareName());
        String shareName = volumeRemoved.getShareName();
        String shareType = volumeRemoved.getShareType();
        // This uses policyIdGetByName, not the policyIdGet lookup that the other handlers use.
        String policyUuid = qosPolicyService.policyIdGetByName(shareName, shareType);
        qosPolicyService.policyRemove(policyUuid, shareType);
    }

    @StreamListener(target = Sink.INPUT, condition = "headers['type']=='CifsAccountPermitted'")
    public void handle(@Payload CifsAccountPermitted cifsAccountPermitted) {
        if (cifsAccountPermitted == null) {return;}
        log.info("[SUB] CifsAccountPermitted : " + cifsAccountPermitted.getShareName());
        String shareName = cifsAccountPermitted.getShareName();
        String shareType = cifsAccountPermitted.getShareType();

        // The SVM name comes through the share id, so two lookups run in a row.
        String svmName = shareService.svmNameGetByShareId(shareService.shareIdGetByName(shareName, shareType), shareType);
        ArrayList<String> shareList = cifsAccountService.cifsShareList(shareName, shareType);
        // Removes the new share itself, so it can't be picked as its own permission source.
        shareList.remove(shareName);
        // The first share of its SVM has no other share to copy from.
        if(shareList.isEmpty()){return;}
        // copy the user permissions from another existing share
        String sampleShare = shareList.get(0);
        // Starts from an empty Acls, so a read that fails with a printed IOException still reaches
        // the user-id check instead of a null reference.
        Acls acls = new Acls();
        try { acls = cifsAccountService.localUserInfo(sampleShare, shareType); }
        catch (IOException err) { err.printStackTrace(); }
        if(acls.getUserIds() == null){return;}
        // Grants each user in turn, and an IOException or InterruptedException for one user is
        // printed while the loop moves on to the next user.
        for(String s : acls.getUserIds()){
            System.out.println("-------------1:" + s);
            try{
                cifsAccountService.cifsPermissionOperator(svmName, shareName, s, shareType);
            }catch(IOException err) {err.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @StreamListener(target = Sink.INPUT)
    public void handle(@Payload String unknownEvent){

    }
}
