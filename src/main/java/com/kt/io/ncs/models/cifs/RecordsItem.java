/*
 * Jackson-mapped CIFS record with links, type and user_or_group, exposed through Lombok getters.
 */
package com.kt.io.ncs.models.cifs;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

@Getter
public class RecordsItem {
    @JsonProperty("_links")
    private Links links;

    @JsonProperty("type")
    private String type;

    @JsonProperty("user_or_group")
    private String userOrGroup;

}
