/*
 * Payload of the QosModified event: share name, share type and new size. Jackson binds it through
 * the setters and ignores unknown fields; a missing size stays 0.
 */
package com.kt.io.ncs.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QosModified {
    private String shareName;
    private String shareType;
    private int size;

    public void setShareName(final String shareName) {
        this.shareName = shareName;
    }
    public void setShareType(final String shareType) {
        this.shareType = shareType;
    }
    public void setSize(final int size) {
        this.size = size;
    }

    public String getShareName() {
        return shareName;
    }
    public String getShareType() { return shareType; }
    public int getSize() {
        return size;
    }
}
