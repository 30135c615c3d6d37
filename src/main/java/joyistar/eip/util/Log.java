/*
 * Appends one line per call, holding the current date and the message, to the named file, opening
 * and closing the file each time; synchronized so concurrent calls on one Log do not interleave.
 */
package joyistar.eip.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends time-stamped lines to a log file.
 */
public class Log {

    private String fileName;

    public Log(String fileName) {
        this.fileName = fileName;
    }

    public synchronized void println(String msg) throws IOException {
        try (PrintWriter out = new PrintWriter(new FileWriter(fileName, true))) {
            out.println(new Date() + " " + msg);
        }
    }
}
