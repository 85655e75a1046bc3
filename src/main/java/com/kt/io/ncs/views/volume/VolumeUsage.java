/*
 * Service reply with a volume's size, used and available figures, which ShareService copies from
 * the cluster's space object.
 */
package com.kt.io.ncs.views.volume;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VolumeUsage {
    @JsonProperty("size")
    private long size;

    @JsonProperty("used")
    private long used;

    @JsonProperty("available")
    private long available;

}
