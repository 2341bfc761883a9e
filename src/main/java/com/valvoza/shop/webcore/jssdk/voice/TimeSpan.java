/*
 * Breaks a duration into whole days, hours, minutes and seconds, either from a raw second count or
 * from the gap between a "yyyy-MM-dd HH:mm:ss" string and the current clock. It also formats
 * millisecond instants back into that pattern. Both factories split the value the same way into a
 * fresh instance, and leave each text field empty unless its component is above zero. Exceptions
 * are printed, and the partly filled instance is still returned.
 */
package com.valvoza.shop.webcore.jssdk.voice;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeSpan {
    /**
     * Epoch milliseconds of the parsed string. Only ofDateString sets this and nowMillis, so both
     * stay 0 for ofSeconds.
     */
    public long timestamp = 0;
    public long nowMillis = 0;
    public long totalSeconds = 0;
    public long days = 0;
    public long hours = 0;
    public long minutes = 0;
    public long seconds = 0;
    public String dayText = "", hourText = "", minuteText = "";

    private TimeSpan() {
    }

    public static TimeSpan ofSeconds(long seconds) {
        TimeSpan span = new TimeSpan();
        try {
            span.totalSeconds = seconds;
            // Example: 90061 seconds gives 1 day with 3661 left, then 1 hour with 61 left, then 1
            // minute and 1 second. A remainder of 0 leaves hours and minutes at 0, and a negative
            // input leaves them at 0 too.
            span.days = span.totalSeconds / (24 * 3600);
            seconds = span.totalSeconds % (24 * 3600);
            if (seconds > 0) {
                span.hours = seconds / 3600;
                seconds = seconds % 3600;
            }
            if (seconds > 0) {
                span.minutes = seconds / 60;
            }
            span.seconds = seconds % 60;
            if (span.days > 0) {
                span.dayText = span.days + "天";
            }
            if (span.hours > 0) {
                span.hourText = span.hours + "小时";
            }
            if (span.minutes > 0) {
                span.minuteText = span.minutes + "分钟";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return span;
    }

    public static TimeSpan ofDateString(String timestamp) {
        TimeSpan span = new TimeSpan();
        // A null or empty string returns a span whose numbers are all zero and whose texts are
        // empty.
        if (TextUtils.isEmpty(timestamp)) return span;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            span.timestamp = sdf.parse(timestamp).getTime();
            span.nowMillis = System.currentTimeMillis();
            // The absolute value means a past or a future time both give a positive gap; the
            // division truncates to whole seconds.
            span.totalSeconds = Math.abs((span.nowMillis - span.timestamp) / 1000);
            span.days = span.totalSeconds / (24 * 3600);
            long diff = span.totalSeconds % (24 * 3600);
            if (diff > 0) {
                span.hours = diff / 3600;
                diff = diff % 3600;
            }
            if (diff > 0) {
                span.minutes = diff / 60;
            }
            span.seconds = diff % 60;
            if (span.days > 0) {
                span.dayText = span.days + "天";
            }
            if (span.hours > 0) {
                span.hourText = span.hours + "小时";
            }
            if (span.minutes > 0) {
                span.minuteText = span.minutes + "分钟";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return span;
    }

    public static String formatTime(long timeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(timeStamp));
    }

    public static String fileTimestamp(){
        // Puts an underscore between date and time and hyphens between the time fields, in place
        // of the space and colons of formatTime's pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        return sdf.format(new Date(System.currentTimeMillis()));
    }
}
