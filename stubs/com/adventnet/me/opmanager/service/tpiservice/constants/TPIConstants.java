package com.adventnet.me.opmanager.service.tpiservice.constants;

import java.util.logging.Logger;

/**
 * Stand-in for the larger program's TPI constants: only the debug logger, over java.util.logging.
 */
public class TPIConstants {

    private static final Logger logger = Logger.getLogger(TPIConstants.class.getName());

    public static TPIConstants getDebugLogger() {
        return new TPIConstants();
    }

    public void log(final String message) {
        logger.info(message);
    }

    public void debugLog(final String message) {
        logger.fine(message);
    }
}
