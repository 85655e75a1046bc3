/*
 * Event payload for a removed share, carrying its name and type, with Jackson ignoring unknown
 * JSON fields and setters filling the values.
 */
package com.kt.io.ncs.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VolumeRemoved {
    private String shareName;
    private String shareType;
    /**
     * Defaults to the simple class name, "VolumeRemoved", unless a setter or the payload replaces
     * it.
     */
    private String type = VolumeRemoved.class.getSimpleName();

    public void setShareName(final String shareName) {
        this.shareName = shareName;
    }
    public void setShareType(final String shareType) {
        this.shareType = shareType;
    }
    public void setType(final String type) {
        this.type = type;
    }

    public String getShareName() {
        return shareName;
    }
    public String getShareType() { return shareType; }
    public String getType() {
        return type;
    }

    /**
     * Holds the same header condition that the listener's VolumeRemoved handler writes out inline.
     */
    public static final String ONLY_ME = "headers['type']=='VolumeRemoved'";
}
