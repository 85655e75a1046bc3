/*
 * The "self" link of a CIFS share record, held as a map.
 */
package com.kt.io.ncs.models.cifsShares;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

import java.util.Map;

@Getter
public class Links {
    @JsonProperty("self")
    private Map<String, String> self;

}
