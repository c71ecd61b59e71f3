// Stand-in for App Inventor's runtime, which no registry serves: what this project calls, no more.
package com.google.appinventor.components.runtime.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Date arithmetic and formatting for the Clock's blocks. */
public final class Dates {

    private Dates() {
    }

    /** Adds quantity units of the Calendar field to date, e.g. (Calendar.MINUTE, 30). */
    public static void DateAdd(Calendar date, int field, int quantity) {
        // Any field passes here; App Inventor rejects fields outside the Clock's units.
        date.add(field, quantity);
    }

    /** Formats date with a SimpleDateFormat pattern such as "yyyy-MM-dd HH:mm:ss". */
    public static String FormatDateTime(Calendar date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(date.getTimeZone());
        return format.format(date.getTime());
    }
}
