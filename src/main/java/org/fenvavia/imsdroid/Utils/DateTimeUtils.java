package org.fenvavia.imsdroid.Utils;

import java.text.DateFormat;
import java.util.Date;

public class DateTimeUtils {

    /**
     * The date and time in the device's locale and time zone, e.g. "3/14/24, 2:05 PM".
     */
    public static String getHumanReadableDateString(Long p_epochMillis) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(p_epochMillis));
    }
}
