/*
 * Formats long values as short, US-style compact numbers through one shared formatter.
 */
package com.elviza.util;

import java.text.NumberFormat;
import java.util.Locale;

public class MonetaryFormat {
    private static final NumberFormat COMPACT = NumberFormat.getCompactNumberInstance(Locale.US, NumberFormat.Style.SHORT);
    /**
     * NumberFormat instances are not thread-safe, so calls on the shared formatter are serialized
     * on the class.
     */
    public static synchronized String formatCompact(long value) {
        return COMPACT.format(value);
    }
}
