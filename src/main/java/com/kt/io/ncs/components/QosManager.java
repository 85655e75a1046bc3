/*
 * Derives QoS limits from a share's size. IOPS grow linearly with size up to a cap for each disc
 * type, and throughput is IOPS times a block size divided by 1024, also capped. Both methods treat
 * any size below 1000 as 1000. They pick the HDD limits only when the type is exactly "HDD", and
 * every other value, including other case spellings, gets SSD limits.
 */
package com.kt.io.ncs.components;

import org.springframework.stereotype.Component;

@Component
public class QosManager {
    private final int QOS_MAX_SSD_IOPS = 10000;
    private final int QOS_IOPS_SSD_INCREASE_RATE = 8;
    private final int QOS_DEFAULT_BLOCK_SIZE = 32;
    private final int QOS_MAX_SSD_THROUGHPUT = 310;

    private final int QOS_MAX_HDD_IOPS = 3000;
    private final int QOS_IOPS_HDD_INCREASE_RATE = 1;
    private final int QOS_DEFAULT_HDD_BLOCK_SIZE = 64;
    private final int QOS_MAX_HDD_THROUGHPUT = 185;

    public int getIops(int size, String shareType) {
        int iops;
        // A size of 500 is raised to 1000, giving SSD 8*1000=8000 IOPS and HDD 1*1000=1000 IOPS; a
        // size of 2000 on SSD gives 16000, which is capped at 10000.
        if (size < 1000) {
            size = 1000;
        }

        if (shareType.equals("HDD")) {
            int hddIopsTestNum = QOS_IOPS_HDD_INCREASE_RATE * size;
            if (hddIopsTestNum < QOS_MAX_HDD_IOPS) {
                iops = hddIopsTestNum;
            } else {
                iops = QOS_MAX_HDD_IOPS;
            }
        } else {
            int ssdIopsTestNum = QOS_IOPS_SSD_INCREASE_RATE * size;
            if (ssdIopsTestNum < QOS_MAX_SSD_IOPS) {
                iops = ssdIopsTestNum;
            } else {
                iops = QOS_MAX_SSD_IOPS;
            }
        }

        return iops;
    }

    public int getThroughput(int size, int iops, String shareType) {
        int throughput;
        if (size < 1000) {
            size = 1000;
        }

        if (shareType.equals("HDD")) {
            // Integer division truncates: HDD at 3000 IOPS gives 3000*64/1024=187, capped to 185,
            // and SSD at 8000 IOPS gives 8000*32/1024=250, under the 310 cap.
            int hddThroughputTestNum = iops * QOS_DEFAULT_HDD_BLOCK_SIZE / 1024;
            if (hddThroughputTestNum < QOS_MAX_HDD_THROUGHPUT) {
                throughput = hddThroughputTestNum;
            } else {
                throughput = QOS_MAX_HDD_THROUGHPUT;
            }
        } else {
            int ssdThroughputTestNum = iops * QOS_DEFAULT_BLOCK_SIZE / 1024;
            if (ssdThroughputTestNum < QOS_MAX_SSD_THROUGHPUT) {
                throughput = ssdThroughputTestNum;
            } else {
                throughput = QOS_MAX_SSD_THROUGHPUT;
            }
        }

        return throughput;
    }

}
