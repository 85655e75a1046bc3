/*
 * Serves a share's space usage through one GET endpoint under /ncs. The share name and type from
 * the path are turned into the share's id, and that id's usage is fetched from the share service
 * and returned as the JSON body.
 */
package com.kt.io.ncs.controllers;

import com.kt.io.ncs.services.ShareService;
import com.kt.io.ncs.views.volume.VolumeUsage;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("ncs")
public class ShareController {
    private static final Logger log = LoggerFactory.getLogger(ShareController.class);
    @Autowired
    ShareService shareService;

    //For the share usage
    @RequestMapping(value = "/share/{share_type}/{share_name}/usage", method = RequestMethod.GET)
    public @ResponseBody
    VolumeUsage shareUsageGet(@PathVariable("share_type") String shareType, @PathVariable("share_name") String shareName) throws IOException {
        log.info("This is ShareUsage-GET Module");
        VolumeUsage volumeUsage;

        // The looked-up id is not checked, so whatever the share service returns for an unknown
        // name goes straight to the usage query.
        String shareUuid = shareService.shareIdGetByName(shareName, shareType);
        volumeUsage = shareService.shareUsageInfo(shareUuid, shareType);
        return volumeUsage;
    }
}
