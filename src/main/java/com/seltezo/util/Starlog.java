package com.seltezo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/*
* Simple logging class for both standard logging and debugging output.
* The enabled level is read from the system properties "logger.<Class>",
* "logger.<package>" or "logger" (default STATUS). Levels:
* 0 - Error
* 1 - Warning
* 2 - TODO
* 3 - Status
* 4 - Extra
* 5 - Debug
* 6 - Extreme
*
* Output goes to the file named by the system property "logfile",
* or to System.out if it is unset or "-".
*/
public class Starlog {
    public static final int ERROR = 0;
    public static final int WARNING = 1;
    public static final int TODO = 2;
    public static final int STATUS = 3;
    public static final int EXTRA = 4;
    public static final int DEBUG = 5;
    public static final int EXTREME = 6;
    // WARNING: Must keep in sync with level constants
    private static final List<String> ALL_LEVELS =
    Arrays.asList("ERROR", "WARNING", "TODO", "STATUS", "EXTRA", "DEBUG", "EXTREME");

    protected int level;

    /**
    * Returns a logger for the calling class at the given level, or null
    * if that level is not enabled for the caller.
    */
    public static Starlog get(int level) {
        // Index 2 skips getStackTrace and get itself, giving the class that called get.
        String caller = Thread.currentThread().getStackTrace()[2].getClassName();
        Properties props = System.getProperties();
        int idx = caller.lastIndexOf('.');
        String className = caller.substring(idx + 1);

        String minLevelStr = props.getProperty("logger", "STATUS");
        // An entry for the simple class name wins. Otherwise package prefixes are tried from
        // longest to shortest, e.g. for a.b.C first logger.a.b and then logger.a.
        if (!props.containsKey("logger." + className)) {
            for (; idx != -1; idx = caller.lastIndexOf('.', idx - 1)) {
                String prefix = caller.substring(0, idx);
                if (props.containsKey("logger." + prefix)) {
                    minLevelStr = props.getProperty("logger." + prefix);
                    break;
                }
            }
        } else {
            minLevelStr = props.getProperty("logger." + className);
        }
        // Level names must match exactly, case included. An unknown name falls back to STATUS and
        // prints a warning on stderr.
        int minLevel = ALL_LEVELS.indexOf(minLevelStr);
        if (minLevel == -1) {
            minLevel = STATUS;
            System.err.println("Warning: Unknown log level: " + minLevelStr);
        }
        // A null return means the level is disabled, so callers must check before logging.
        if (minLevel < level) {
            return null;
        }

        return new Starlog(level);
    }

    File outFile = null;
    public Starlog(int level) {
        this.level = level;
        // The property is read once, so a later change to "logfile" does not affect existing
        // loggers.
        String filename = System.getProperty("logfile", null);
        if (filename == null || filename.equals("-"))
            outFile = null;
        else
            outFile = new File(filename);

    }

    public void log(String msg) {
        synchronized(Starlog.class) {
            try {
                // The file is opened in append mode and closed after every message. The class-wide
                // lock keeps output from separate loggers from interleaving.
                PrintStream out = outFile == null ? System.out :
                    new PrintStream(new FileOutputStream(outFile, true));
                out.println(msg);
                if (outFile != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void log(Throwable e) {
        synchronized(Starlog.class) {
            try {
                PrintStream out = outFile == null ? System.out :
                    new PrintStream(new FileOutputStream(outFile, true));
                e.printStackTrace(out);
                if (outFile != null)
                    out.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    public void logf(String fmt, Object... params) {
        synchronized(Starlog.class) {
            try {
                PrintStream out = outFile == null ? System.out :
                    new PrintStream(new FileOutputStream(outFile, true));
                out.printf(fmt, params);
                if (outFile != null)
                    out.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }
}
