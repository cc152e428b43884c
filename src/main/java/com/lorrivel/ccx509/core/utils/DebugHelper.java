package com.lorrivel.ccx509.core.utils;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.LogLevel;
import com.lorrivel.ccx509.core.config.ConfigPropertiesFromSystem;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Debug helper class maintains 
 * and supports the capabilities of logging 
 * and enabling the debugging for the application.
 */
public class DebugHelper 
{
    /**
     * Message logging threshold level.
     * Messages on smaller or equal levels
     * are logged.
     */
    protected static volatile int logLevel = LogLevel.ALL.getIntValue();
    /**
     * Enable/disable message logging for the
     * application. 
     */
    protected static volatile boolean debugEnabled = false;
    /**
     * Enable/disable prefixing log messages
     * with the thread ID and name.
     */
    protected static boolean prefixWithThreadId = true;
    /**
     * Output stream for message logging.
     */
    protected static PrintStream debugOutStream = System.err;
    /**
     * Enable/disable prefixing log messages
     * with the time-stamp.
     */
    protected static boolean includeTimeStamp = true;
    /**
     * Application message logging startup time-stamp.
     * Values marked on the log messages are relative
     * to this time-stamp.
     */
    protected static long startTime = System.nanoTime();
    /**
     * Indicates if debug print stream is at the start of a new line.
     */
    protected static AtomicBoolean cursorAtLineStart = new AtomicBoolean(true);

    /**
     * Whether to perform automatic flush of
     * the underlying output stream after
     * each message printed.
     */
    protected static boolean autoFlushEnabled = true;

    /**
     * Sets the logging threshold level. The OFF level
     * disables logging, any other level enables it.
     * 
     * @param level The integer value of the logging level.
     * @return The previous logging level.
     */
    public static int setLogLevel(int level)
    {
        // The previous value is read before validation, but logLevel is changed only if the level
        // is not negative.
        int orgLevel = logLevel;
        if(level < 0) {
            throw new IllegalArgumentException("log level cannot be negative.");
        }
        logLevel = level;
        // Any level other than OFF turns logging on, overriding an earlier call to
        // enableDebug(false).
        if(level == LogLevel.OFF.getIntValue()) {
            enableDebug(false);
        } else {
            enableDebug(true);
        }
        return orgLevel; 
    }

    /**
     * Set new current debugOutStream that receives
     * the debugging messages.
     *
     * @param os The print stream used for outputting the
     *   debugging messages. 
     * @return The previous instance of the debugging output stream.
     */
    public static PrintStream setOutputStream(PrintStream os) {
        if(os == null) {
            throw new NullPointerException("Stream cannot be null.");
        }
        PrintStream prevOs = debugOutStream;
        debugOutStream = os;
        return prevOs;
    }
    
    /**
     * Enables/disables the debugging messages time-stamping
     * 
     * @param enable True to enable time-stamping, false to disable.
     * 
     * @return The previous value of the time-stamp enable flag.
     */
    static public final boolean enable_time_stamp(boolean enable) {
        boolean prev_value = includeTimeStamp;
        includeTimeStamp = enable;
        return prev_value;
    }
    
    
    
    /**
     * Returns the current state. 
     *
     * @return true if debugging is on.
     */
    static public final boolean debugging() {
        return debugEnabled;
    }
    
    /**
     * Enables/disables the debugging mode of the SDK.        
     * 
     * @param enable True to enable debugging, false to disable 
     *   debugging.
     *             
     * @return The previous state of the debugging.
     */
    static public final boolean enableDebug(boolean enable) {
        boolean prevState = debugEnabled;
        debugEnabled = enable;
        return prevState;
    }

    /**
     * Checks if logging on the specified level can
     * be done.
     * 
     * @param msgLevel The logging level to check.
     * @return Whether a message of specified level
     *   can be logged.
     */
    protected static boolean canLog(int msgLevel) 
    {
        // A message is logged only when its level value is at or below the threshold, so lower
        // values mean higher severity.
        if(!debugging() || (msgLevel > logLevel)) { return false; }
        return true; 
    }
    
    /**
     * Checks if logging on the specified level can
     * be done.
     * 
     * @param msgLevel The logging level to check.
     * @return Whether a message of specified level
     *   can be logged.
     */
    protected static boolean canLog(LogLevel msgLevel) 
    {
        return canLog(msgLevel.getIntValue()); 
    }

    /**
     * Perform automatic flush of the debug output
     * stream if such is enabled.
     */
    protected static void autoFlush()
    {
        if(autoFlushEnabled) {
            DebugHelper.debugOutStream.flush();
        }
    }
    
    /*
     * Do not call directly.
     * ONLY used when debugging is enabled.
     */
    protected static void do_println(String s) {
        if(debugging()) {
            // A single monitor serializes the prefix, the text and the line-start flag, so lines
            // from different threads do not interleave.
            synchronized(cursorAtLineStart) {
                // printPrefix adds the prefix only at a line start. After print(), the next output
                // continues the same line without a prefix.
                printPrefix();
                debugOutStream.println(s);
                cursorAtLineStart.set(true);
                autoFlush();
            }
        }
    }

    /*
     * Do not call directly.
     * ONLY used when debugging is enabled.
     */
    protected static void do_print(String s) {
        if(debugging()) {
            synchronized(cursorAtLineStart) {
                printPrefix();
                debugOutStream.print(s);
                // The line-start flag stays false, so a later call continues on the same line.
                autoFlush();
            }
        }
    }

    /**
     * Prints a message to logging output stream.
     * @param s The message to print.
     */
    public static void print(String s) {
        if(debugging()) { do_print(s); }
    }
    

    /**
     * Outputs a message to the application logging stream.
     * 
     * @param s The message to log.
     */
    public static void println(String s) {
        if(debugging()) { do_println(s); }
    }

    
    /**
     * Prints a message with the specified prefix to logging output stream.
     * @param prefix The prefix of the message.
     * @param s The message to print.
     */
    public static void println(String prefix, String s) {
        if(debugging()) {
            String msg;
            if(prefix != null) {
                // A null message is kept as text, so a prefix "P" with a null message gives "P:
                // null".
                msg = prefix + ": " + s;
            } else {
                msg = s;
            }
            do_println(msg);
        }
    }

    public static void debug(String s) {
        if(canLog(LogLevel.DEBUG)) { do_println(s); }
    }

    public static void debug(Throwable e) {
        // Stack traces are written through println(Throwable) after the level check, so they share
        // the same prefix and locking.
        if(canLog(LogLevel.DEBUG)) { println(e); }
    }

    public static void error(String s) {
        if(canLog(LogLevel.ERROR)) { do_println(s); }
    }

    public static void error(Throwable e) {
        if(canLog(LogLevel.ERROR)) { println(e); }
    }

    public static void fatal(String s) {
        if(canLog(LogLevel.FATAL)) { do_println(s); }
    }

    public static void fatal(Throwable e) {
        if(canLog(LogLevel.FATAL)) { println(e); }
    }

    public static void info(String s) {
        if(canLog(LogLevel.INFO)) { do_println(s); }
    }

    public static void info(Throwable e) {
        if(canLog(LogLevel.INFO)) { println(e); }
    }

    public static void warn(String s) {
        if(canLog(LogLevel.WARN)) { do_println(s); }
    }

    public static void warn(Throwable e) {
        if(canLog(LogLevel.WARN)) { println(e); }
    }

    public static void trace(String s) {
        if(canLog(LogLevel.TRACE)) { do_println(s); }
    }

    public static void trace(Throwable e) {
        if(canLog(LogLevel.TRACE)) { println(e); }
    }

    /**
     * Prints the exception stack with the tag to the logging output stream.
     * @param e The exception object to print.
     */
    public static void println(Throwable e) {
        if(debugging()) {
            synchronized(cursorAtLineStart) {
                printPrefix();
                e.printStackTrace(debugOutStream);
                cursorAtLineStart.set(true);
                DebugHelper.autoFlush();
            }
        }
    }

    private static String formatMessage(String msg) {
        StringBuilder sb = new StringBuilder();
        formatMessagePrefix(sb);
        sb.append(msg);
        return sb.toString();
    }

    private static String getLinePrefix()
    {
        StringBuilder sb = new StringBuilder();
        formatMessagePrefix(sb);
        return sb.toString();        
    }
    
    private static StringBuilder formatMessagePrefix(
            StringBuilder sb)
    {
        if(prefixWithThreadId) {
            sb.append(String.format("[%d-%s]",
                Thread.currentThread().getId(), Thread.currentThread().getName()));
        }
        /*
         * Append the elapsed time in seconds.
         */
        if(includeTimeStamp) {
            if(sb.length() > 0) { sb.append(' '); }
            // The nanoseconds are first truncated to microseconds, then shown in seconds with six
            // decimals. For example, 1,234,567,890 ns becomes 1234567 µs, printed as "1.234567".
            sb.append(
                String.format(
                    Locale.ENGLISH, "%.6f",
                    (double) ((System.nanoTime() - startTime) / 1000L) / 1000000.0));
        }
        // The ": " separator is added only when some prefix was written, so with both options off
        // the message is printed bare.
        if(sb.length() > 0) {
            sb.append(": ");
        }
        return sb;
    }
    
    private static void printPrefix() 
    {
        synchronized(cursorAtLineStart) {
            // compareAndSet makes sure only the first write on a new line prints the prefix.
            if(cursorAtLineStart.compareAndSet(true, false)) {
                String prefix = getLinePrefix();
                debugOutStream.print(prefix);
            }
        }
    }

    static {
        /*
         * Read the initial values from the system properties.
         */
        ConfigPropertiesFromSystem config =
            new ConfigPropertiesFromSystem("com.lorrivel.ccx509");
        try {
            // A configuration error leaves logging disabled, as in the field's initial value.
            debugEnabled = config.getBooleanPropertyDefault("logEnabled", false);
        } catch (CCX509ConfigException e1) { }
        try {
            String logLevelStr = config.getStringPropertyDefault("logLevel", "ALL");
            logLevelStr = logLevelStr.toUpperCase();
            // An unknown or badly formed level name throws, and the error is swallowed, so the
            // level stays at ALL.
            logLevel = LogLevel.valueOf(logLevelStr).getIntValue();
        } catch (Exception e) {  }
        try {
            String logFile = config.getStringPropertyDefault("logFile", null);
            if(null != logFile) {
                // The file is opened without append mode, so an existing log is overwritten each
                // time this class is loaded.
                PrintStream debugStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile)));
                setOutputStream(debugStream);
            }
        } catch (Exception e) { }
        try {
            // The default of true matters because the log file stream is buffered. Without a
            // flush, messages could stay in the buffer.
            autoFlushEnabled = config.getBooleanPropertyDefault("logAutoFlush", true);
        } catch (Exception e) { }
    }
}
