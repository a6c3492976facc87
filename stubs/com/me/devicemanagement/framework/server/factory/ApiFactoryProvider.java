/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.me.devicemanagement.framework.server.factory;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import java.util.Properties;

public class ApiFactoryProvider {

    private static final AuthUtilAccessAPI AUTH_UTIL_ACCESS_API = new AuthUtilAccessAPI();
    private static final ServerSettingsAPI SERVER_SETTINGS_API = new ServerSettingsAPI();

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return AUTH_UTIL_ACCESS_API;
    }

    public static ServerSettingsAPI getServerSettingsAPI() {
        return SERVER_SETTINGS_API;
    }

    /**
     * The user and login of the current thread's credential, null without one.
     */
    public static class AuthUtilAccessAPI {

        public Long getUserID() {
            Credential credential = AuthUtil.getUserCredential();
            return credential == null ? null : credential.getUserId();
        }

        public Long getLoginID() {
            Credential credential = AuthUtil.getUserCredential();
            return credential == null ? null : credential.getLoginId();
        }
    }

    public static class ServerSettingsAPI {

        /**
         * NAT_ADDRESS and NAT_HTTPS_PORT from the settings nat.address and nat.https.port; empty
         * when no NAT address is set.
         */
        public Properties getNATConfigurationProperties() {
            Properties properties = new Properties();
            String natAddress = System.getProperty("nat.address");
            if (natAddress != null) {
                properties.put("NAT_ADDRESS", natAddress);
                String natHttpsPort = System.getProperty("nat.https.port");
                if (natHttpsPort != null) {
                    properties.put("NAT_HTTPS_PORT", natHttpsPort);
                }
            }
            return properties;
        }
    }
}
