/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.me.devicemanagement.framework.server.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DMSecurityLogger {

    /**
     * Logs at INFO; params is one parameter or an Object[] of them.
     */
    public static void info(Logger logger, String sourceClass, String sourceMethod, String msg, Object params) {
        if (params instanceof Object[]) {
            logger.logp(Level.INFO, sourceClass, sourceMethod, msg, (Object[]) params);
        } else {
            logger.logp(Level.INFO, sourceClass, sourceMethod, msg, params);
        }
    }
}
