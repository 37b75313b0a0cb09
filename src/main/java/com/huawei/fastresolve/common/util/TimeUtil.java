/*
 * Static time helpers: format an epoch-millisecond value as a UTC folder-style path string, reject
 * a null timestamp or offset, and shift a timestamp by an offset in a chosen Calendar field using
 * the default time zone.
 */
package com.huawei.fastresolve.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeUtil {

    /**
     * The digits are literal text, not pattern letters. For example, 0 ms formats as
     * "1970/01/01/19700101000000000": the date path, then yyyyMMddHHmm, then the fixed "00000".
     */
    private static final String DATA_FORMAT = "yyyy/MM/dd/yyyyMMddHHmm00000"; //$NON-NLS-1$

    private static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC"); //$NON-NLS-1$

    private TimeUtil() {
    }

    /**
     * Convert to the format of file time name
     * 
     * @param time
     *            millisecond
     * @return formatted time
     */
    public static String dataSetFolderTime(long time) {
        // A new formatter is built on every call, because SimpleDateFormat is not thread-safe to
        // share.
        SimpleDateFormat df = new SimpleDateFormat(DATA_FORMAT, Locale.getDefault());
        df.setTimeZone(UTC_ZONE);
        return df.format(time);
    }

    /**
     * 检查时间和偏移量是否合法
     *
     * @param timeValue
     *            time stamp
     * @param offset
     *            time interval
     */
    public static void checkPeriodTimeVaild(Long timeValue, Integer offset) throws IllegalStateException {
        if (timeValue == null) {
            throw new IllegalStateException("null timeValue");
        }
        if (offset == null) {
            throw new IllegalStateException("null offset");
        }
    }

    public static Long getPeriodNaturalTimeStamp(long timeValue, int offset, int calendarUnit) {
        // Calendar.getInstance uses the JVM's default zone and locale, unlike the UTC formatter
        // above. For example, adding offset -1 with Calendar.HOUR moves the value back by
        // 3,600,000 ms.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeValue);
        return getPeriodTimeStamp(calendar, offset, calendarUnit);
    }

    private static Long getPeriodTimeStamp(Calendar calendar, int offset, int calendarUnit) {
        // 按偏移量修改该字段
        calendar.add(calendarUnit, offset);
        return calendar.getTimeInMillis();
    }

}
