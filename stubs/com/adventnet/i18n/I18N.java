/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Messages of the ApplicationResources bundle. No request here carries a locale of its own, so
 * the request locale is the default locale.
 */
public class I18N {

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    public static ResourceBundle getResourceBundleFromCache(String bundleName, Locale locale) {
        return ResourceBundle.getBundle(bundleName, locale);
    }

    public static String getMsg(String key, Object... args) {
        return MessageFormat.format(getResourceBundleFromCache("ApplicationResources", getLocale()).getString(key), args);
    }

    public static void resetRequestLocale() {
    }
}
