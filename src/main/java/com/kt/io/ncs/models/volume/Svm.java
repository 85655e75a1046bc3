/*
 * A volume's SVM; ShareService returns either its name or its uuid.
 */
package com.kt.io.ncs.models.volume;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

@Getter
public class Svm {
    @JsonProperty("name")
    private String name;

    @JsonProperty("uuid")
    private String uuid;

}
