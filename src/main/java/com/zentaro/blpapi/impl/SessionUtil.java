/*
 * Holds session-wide static state. It keeps two RecordMessage transport slots, a list of peers
 * built at class load by FeatureUsageBuilder, and a dead peer timeout read once from the system
 * property BLPAPI_DEAD_PEER_TIMEOUT.
 */
package com.zentaro.blpapi.impl;

import java.util.ArrayList;
import java.util.logging.Logger;

public class SessionUtil {
    private static final Logger logger = LoggerFactory.getLogger("blpapi.SessionUtil");
	
    public static RecordMessage primaryTransport = null;  
    public static RecordMessage secondaryTransport = null;
    public static ArrayList<TypedIdentifier> sessionPeers = FeatureUsageBuilder.buildFeatureMessages(null);
    /**
     * Final and computed during class initialization, so changing the property later has no
     * effect.
     */
    public static final int DEAD_PEER_TIMEOUT = parseDeadPeerTimeout();
   
    private static int parseDeadPeerTimeout() {
        // Reads a Java system property, not the process environment, and defaults to 0. For
        // example "30" gives 30 and "0" gives 0, while "-5" or "abc" is logged and gives 0. A
        // negative value is routed into the same NumberFormatException handler as unparsable text.
        String timeoutVar = 
            System.getProperty("BLPAPI_DEAD_PEER_TIMEOUT");
        int timeout = 0;
        try {
            if (timeoutVar != null) {
                logger.info("Environment variable BLPAPI_DEAD_PEER_TIMEOUT = " + timeoutVar);
                timeout = Integer.parseInt(timeoutVar);
                if (timeout <= 0) {
                    if (timeout < 0) {
                        throw new NumberFormatException();
                    }
                    timeout = 0;
                }
            }
        } catch (NumberFormatException e) {
            logger.info("Property BLPAPI_DEAD_PEER_TIMEOUT cannot be parsed into positive integer.");
            timeout = 0;
        }
        return timeout;
    }
}
