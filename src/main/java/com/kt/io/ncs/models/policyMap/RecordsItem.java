/*
 * Jackson-mapped policy record with links, name and uuid, using Lombok getters, and getLinks is
 * also written by hand.
 */
package com.kt.io.ncs.models.policyMap;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

@Getter
public class RecordsItem {
    @JsonProperty("_links")
    private Links links;

    @JsonProperty("name")
    private String name;

    public Links getLinks() {
        return links;
    }

    @JsonProperty("uuid")
    private String uuid;

}
