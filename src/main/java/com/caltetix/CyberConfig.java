/*
 * The value is read once, when the class loads; later changes to the property are not seen.
 */
package com.caltetix;

/**
 * Settings of the cloud service. The GDS address is given to the process as the system property
 * "caltetix.gds_url"; it is empty when none is given.
 */
public class CyberConfig {
    public static final String GDS_URL = System.getProperty("caltetix.gds_url", "");
}
