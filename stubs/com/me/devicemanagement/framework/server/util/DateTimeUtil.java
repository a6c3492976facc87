/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.me.devicemanagement.framework.server.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtil {

    public static String longdateToString(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}
