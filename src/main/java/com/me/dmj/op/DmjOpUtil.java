/*
 * Reads the framework configuration and returns its nested opSettings object, or null when the
 * configuration is missing or lacks that key.
 */
package com.me.dmj.op;

import com.me.devicemanagement.framework.utils.FrameworkConfigurations;

import org.json.JSONObject;

/**
 * Wrapper/Util related to DM,DMJ and framework 
 *
 */
public class DmjOpUtil {

    public static JSONObject getFrameworkSettingsJson() {
        JSONObject frameworkConfig = FrameworkConfigurations.getFrameworkConfigurations();
        if (frameworkConfig != null && frameworkConfig.has("opSettings")) {
            return frameworkConfig.getJSONObject("opSettings");
        }
        return null;
    }
}
