/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.me.devicemanagement.framework.webclient.common;

public class ProductUrlLoader {

    private static final ProductUrlLoader INSTANCE = new ProductUrlLoader();

    public static ProductUrlLoader getInstance() {
        return INSTANCE;
    }

    /**
     * The setting producturl.KEY.
     */
    public String getValue(String key) {
        return System.getProperty("producturl." + key);
    }
}
