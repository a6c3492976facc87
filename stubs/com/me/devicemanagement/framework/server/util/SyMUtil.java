/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.Persistence;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Logger;

public class SyMUtil {

    public static Logger logger = Logger.getLogger("SyMUtil");

    public static boolean isStringEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static Persistence getPersistenceLite() {
        return new Persistence();
    }

    /**
     * This host's names, and HTTPS_PORT from the setting server.https.port when it is set.
     */
    public static Properties getDCServerInfo() throws UnknownHostException {
        Properties properties = new Properties();
        InetAddress localHost = InetAddress.getLocalHost();
        properties.put("SERVER_MAC_NAME", localHost.getHostName());
        properties.put("SERVER_FQDN", localHost.getCanonicalHostName());
        String httpsPort = System.getProperty("server.https.port");
        if (httpsPort != null) {
            properties.put("HTTPS_PORT", httpsPort);
        }
        return properties;
    }

    public static String getDIDValue() {
        return System.getProperty("server.did");
    }
}
