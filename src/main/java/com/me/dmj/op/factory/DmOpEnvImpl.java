/*
 * Reports per feature whether debug logging is on by reading a boolean named after the feature
 * from the framework opSettings.
 */
package com.me.dmj.op.factory;

import com.me.dmj.core.factory.DmProdEnvAPI;
import com.me.dmj.op.DmjOpUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public final class DmOpEnvImpl implements DmProdEnvAPI {
    
    
    @Override
    public boolean isDebuggingLogsEnabled(String featureName, Logger logger) {
        // Stays false when opSettings is absent or lacks the feature key, and an enabled feature
        // logs a warning on every call.
        boolean isEnabled = false;
        final JSONObject frameworkConfig = DmjOpUtil.getFrameworkSettingsJson();
        if (frameworkConfig != null) {
            isEnabled = frameworkConfig.optBoolean(featureName, isEnabled);
        }
        if (isEnabled) {
            logger.log(Level.WARNING, "{0} DebugLog is enabled", featureName);
        }
        return isEnabled;
    }

}
