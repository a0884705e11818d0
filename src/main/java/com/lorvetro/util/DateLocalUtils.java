/*
 * Formats the current local date and time as yyyy-MM-dd HH:mm:ss text with one shared formatter,
 * which is immutable and so can be reused from any thread.
 */
package com.lorvetro.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateLocalUtils {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // 当前时间 yyyy-MM-dd HH:mm:ss
    public static String getCurrentTime() {
        return LocalDateTime.now().format(FORMATTER);
    }
}
