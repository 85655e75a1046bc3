/*
 * Cluster reply to a QoS policy query; policyIdGet takes the uuid of the first record.
 */
package com.kt.io.ncs.models.policyMap;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

import java.util.List;

@Getter
public class PolicyMap {
    @JsonProperty("records")
    private List<RecordsItem> records;

    @JsonProperty("num_records")
    private int numRecords;

}
