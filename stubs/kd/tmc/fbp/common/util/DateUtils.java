/* Stand-in for the treasury base framework's date helpers. */
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.host.Values;

public class DateUtils {
    /** Today, at the start of the day. */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /** The date at the start of its day. */
    public static Date truncateDate(Date date) {
        return Values.toDate(formatString(date, "yyyy-MM-dd"));
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
