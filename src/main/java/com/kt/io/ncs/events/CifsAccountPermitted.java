/*
 * Payload of the CifsAccountPermitted event: a share name and its share type. Jackson fills it
 * through the setters and ignores any other fields.
 */
package com.kt.io.ncs.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CifsAccountPermitted {
    private String shareName;
    private String shareType;

    public void setShareName(final String shareName) {
        this.shareName = shareName;
    }
    public void setShareType(final String shareType) {
        this.shareType = shareType;
    }

    public String getShareName() {
        return shareName;
    }
    public String getShareType() { return shareType; }
}
