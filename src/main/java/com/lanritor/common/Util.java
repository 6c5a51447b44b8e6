package com.lanritor.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class Util {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 当前时间，作为消息的发送时间
     */
    public static String getDate() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Milliseconds from the first date to the second, both as getDate writes them. A date that
     * cannot be read gives Long.MAX_VALUE, so its time is shown.
     */
    public static long getInterval(String before, String after) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        try {
            return format.parse(after).getTime() - format.parse(before).getTime();
        } catch (ParseException e) {
            return Long.MAX_VALUE;
        }
    }
}
