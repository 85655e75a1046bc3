/*
 * Reads volume data from the cluster REST API at the endpoint for a share type. shareIdGetByName
 * turns a share name into the volume uuid that the other methods take as shareId. Each of those
 * methods makes its own GET for that volume, so asking for both the SVM uuid and the SVM name
 * costs two requests. get logs the URL, adds Basic authentication and returns only the body.
 */
package com.kt.io.ncs.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.kt.io.ncs.components.AuthManager;
import com.kt.io.ncs.components.EndpointManager;
import com.kt.io.ncs.models.volume.RecordsItem;
import com.kt.io.ncs.models.volume.Volumes;
import com.kt.io.ncs.views.volume.VolumeUsage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class ShareService {
    private static final Logger log = LoggerFactory.getLogger(ShareService.class);

    @Autowired
    AuthManager authManager;

    @Autowired
    EndpointManager endpointManager;

    @Autowired
    RestTemplate restTemplate;

    //  /api/storage/volumes?name={name}
    public String shareIdGetByName(String shareName, String shareType) {
        String url = endpointManager.getEndpoint(shareType) + "/api/storage/volumes?name=" + shareName;
        Volumes volumes = get(url, Volumes.class);
        if (volumes.getNumRecords() == 0) {
            // With no match this returns the string "null", not null. Used as a shareId it
            // produces a URL ending in /volumes/null, which the test expects the cluster to answer
            // with 404.
            return "null";
        }
        return volumes.getRecords().get(0).getUuid();
    }

    public String svmIdGetByShareId(String shareId, String shareType) {
        // Reads the single volume into the same RecordsItem type that is used for list entries.
        return get(volumeUrl(shareId, shareType), RecordsItem.class).getSvm().getUuid();
    }

    public String svmNameGetByShareId(String shareId, String shareType) {
        return get(volumeUrl(shareId, shareType), RecordsItem.class).getSvm().getName();
    }

    public VolumeUsage shareUsageInfo(String shareId, String shareType) {
        // Reads from the "space" object, for example size 53687091200, used 1073741824 and
        // available 52613349376 for vol_project01_b.
        JsonNode space = get(volumeUrl(shareId, shareType), JsonNode.class).get("space");
        VolumeUsage volumeUsage = new VolumeUsage();
        volumeUsage.setSize(space.get("size").asLong());
        volumeUsage.setUsed(space.get("used").asLong());
        volumeUsage.setAvailable(space.get("available").asLong());
        return volumeUsage;
    }

    //  /api/storage/volumes/{uuid}
    private String volumeUrl(String shareId, String shareType) {
        return endpointManager.getEndpoint(shareType) + "/api/storage/volumes/" + shareId;
    }

    private <T> T get(String url, Class<T> type) {
        log.info("API : " + url);
        HttpHeaders header = new HttpHeaders();
        header.setBasicAuth(authManager.getAuthBasic());
        return restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(header), type).getBody();
    }
}
