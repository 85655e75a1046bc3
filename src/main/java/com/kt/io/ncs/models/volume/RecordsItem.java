/*
 * Jackson-mapped volume record holding links, name, owning SVM and uuid, read through
 * Lombok-generated getters.
 */
package com.kt.io.ncs.models.volume;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

@Getter
public class RecordsItem {
    @JsonProperty("_links")
    private Links links;

    @JsonProperty("name")
    private String name;

    @JsonProperty("svm")
    private Svm svm;

    @JsonProperty("uuid")
    private String uuid;

}
