package com.kt.io.ncs.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QosModified {
    private String shareName;
    private String shareType;
    private int size;
    private String type = QosModified.class.getSimpleName();

    public void setShareName(final String shareName) {
        this.shareName = shareName;
    }
    public void setShareType(final String shareType) {
        this.shareType = shareType;
    }
    public void setSize(final int size) {
        this.size = size;
    }
    public void setType(final String type) {
        this.type = type;
    }

    public String getShareName() {
        return shareName;
    }
    public String getShareType() { return shareType; }
    public int getSize() {
        return size;
    }
    public String getType() {
        return type;
    }

    public static final String ONLY_ME = "headers['type']=='QosModified'";
}
