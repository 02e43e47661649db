package com.me.opmanager.itomee.fw;

/**
 * Stand-in for the larger program's framework: central mode is the property scalability.mode=central.
 */
public class EEFrameworkUtil {

    public static boolean isScalabilityModeCentral() {
        return "central".equals(System.getProperty("scalability.mode"));
    }
}
