/*
 * Stand-in for com.dropbox.client2.RESTUtility of the Dropbox SDK 1.x for Android: only the date
 * format of the entries' "modified" field, which DropboxAPI in this folder writes.
 */
package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RESTUtility {

    static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    }

    /** Parses a date such as "Sat, 21 Aug 2010 22:31:20 +0000"; null if it has another form. */
    public static Date parseDate(String date) {
        try {
            return dateFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
