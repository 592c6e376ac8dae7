/*
 * Holds one global flag that turns on extra debug logging in the monitor classes.
 */
package com.quarirex.monitor;

public class MonitorConfig {
    public static boolean debug = false;
}
