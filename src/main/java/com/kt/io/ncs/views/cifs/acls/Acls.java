/*
 * Service reply for a share's accounts: the user count under "records" and the user ids, for
 * example 2 and ["bob","erin"].
 */
package com.kt.io.ncs.views.cifs.acls;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;

@Getter
@Setter
public class Acls {
    @JsonProperty("records")
    private int records;

    @JsonProperty("user_ids")
    private ArrayList<String> userIds;

}
