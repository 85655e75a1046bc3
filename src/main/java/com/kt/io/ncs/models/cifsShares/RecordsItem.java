/*
 * Jackson-mapped CIFS share record giving its links, share name and owning SVM.
 */
package com.kt.io.ncs.models.cifsShares;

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

}
