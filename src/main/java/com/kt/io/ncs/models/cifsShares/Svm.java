/*
 * The SVM that a CIFS share belongs to, by name and uuid.
 */
package com.kt.io.ncs.models.cifsShares;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

@Getter
public class Svm {
    @JsonProperty("name")
    private String name;

    @JsonProperty("uuid")
    private String uuid;

}
