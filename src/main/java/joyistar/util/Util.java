package joyistar.util;

import java.sql.Timestamp;

public class Util {

    /** A time string of milliseconds since the epoch as a Timestamp; null or empty gives null. */
    public static Timestamp timeStrToSqlDate(String s) {
        if (s == null || s.trim().equals(""))
            return null;
        // Surrounding spaces are ignored. Non-numeric text throws NumberFormatException; " 1000 "
        // gives one second after the epoch.
        return new Timestamp(Long.parseLong(s.trim()));
    }
}
