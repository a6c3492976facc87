/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.me.devicemanagement.framework.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FrameworkConfigurations {

    /**
     * The JSON object in the file that the setting framework.config names; null without one.
     */
    public static JSONObject getFrameworkConfigurations() {
        String path = System.getProperty("framework.config");
        if (path == null) {
            return null;
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.getLogger(FrameworkConfigurations.class.getName()).log(Level.SEVERE, null, e);
            return null;
        }
    }
}
