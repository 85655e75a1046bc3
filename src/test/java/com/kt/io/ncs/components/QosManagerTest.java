/*
 * Checks QosManager's IOPS and throughput for each disc type at sizes below the 1000 floor, on the
 * curve and at the caps.
 */
package com.kt.io.ncs.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class QosManagerTest {
    private final QosManager qosManager = new QosManager();

    @ParameterizedTest
    @CsvSource({
            "HDD, 500, 1000, 62",    // under the 1000 minimum
            "HDD, 2000, 2000, 125",
            "HDD, 5000, 3000, 185",  // both HDD caps
            "SSD, 500, 8000, 250",   // under the 1000 minimum
            "SSD, 1200, 9600, 300",
            "SSD, 2000, 10000, 310", // both SSD caps
    })
    void limitsFollowSizeAndDiscType(String discType, int size, int iops, int throughput) {
        assertEquals(iops, qosManager.getIops(size, discType));
        // Passes the expected IOPS, not the computed value, so a throughput mismatch points at
        // getThroughput alone.
        assertEquals(throughput, qosManager.getThroughput(size, iops, discType));
    }
}
