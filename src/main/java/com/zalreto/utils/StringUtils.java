/*
 * Formats byte counts with decimal (1000-based) unit prefixes.
 */
package com.zalreto.utils;

public class StringUtils {

    public static String humanReadableByteCount(long bytes) {
        int unit = 1000;
        if (bytes < unit) return bytes + " B";
        // The exponent picks the prefix. Example: 1500000 gives log base 1000 of about 2.06, so 2,
        // prefix M, and "1.5 MB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ("" + "kMGTPE".charAt(exp - 1));
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Produces text like "1.5 MB of 3.0 MB".
     */
    public static String getDownloadedText(long value, long max) {
        return humanReadableByteCount(value) + " of " + humanReadableByteCount(max);
    }

}
