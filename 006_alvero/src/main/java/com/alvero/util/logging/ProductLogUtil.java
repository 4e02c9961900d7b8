/*
 * Writes a diagnostic header to the shared Logger. It logs fixed build and platform facts, then
 * all system properties sorted by name, and also the sorted environment variables when the logger
 * is verbose. Every line goes through Logger.log directly, so these lines carry no caller prefix.
 */
package com.alvero.util.logging;

import com.alvero.asserts.NotNull;
import com.alvero.util.Properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProductLogUtil {

    @NotNull
    public static List<? extends String> getSystemInfo() {
        // Arrays.asList returns a fixed-size list, so callers can read it but cannot add to it.
        // Both timestamps pass through formatTimestamp, so they appear in brackets.
        return Arrays.asList(
            "Product: AlveRo Java Profiler 2026.3.176 - built on " + LogUtil.formatTimestamp(new Date(1785758037307L)),
            "Commit: c451450b11c9a08c82ec257b37ddc505b8253cfe",
            "Date:" + LogUtil.formatTimestamp(new Date()),
            "JDK: " + Properties.java_version,
            "OS arch: " + Properties.os_arch,
            "OS version: " + Properties.os_version,
            "OS: " + Properties.os_name,
            "VM version: " + Properties.java_vm_version,
            "VM: " + Properties.java_vm_name,
            "Vendor: " + Properties.java_vendor
        );
    }
    
    public static void logHeader() {
        Logger logger = Logger.getLogger();
        logger.log(LogLevel.MESSAGE, "System info:", null);
        logger.log(LogLevel.MESSAGE, "--------------------------------------------------", null);
        for (String line : getSystemInfo()) {
            // Each piece of information becomes its own log record, so every line gets its own
            // timestamp from the handlers.
            logger.log(LogLevel.MESSAGE, line, null);
        }
        logger.log(LogLevel.MESSAGE, "System properties:", null);
        logger.log(LogLevel.MESSAGE, "--------------------------------------------------", null);
        for (String line : getSystemProperties()) {
            logger.log(LogLevel.MESSAGE, line, null);
        }
        // The environment is logged only in verbose mode.
        if (logger.isVerbose()) {
            logger.log(LogLevel.MESSAGE, "Environment:", null);
            logger.log(LogLevel.MESSAGE, "--------------------------------------------------", null);
            for (String line : getEnvironment()) {
                logger.log(LogLevel.MESSAGE, line, null);
            }
        }
    }
    
    @NotNull
    private static List<? extends String> getEnvironment() {
        Map<String, String> env = System.getenv();
        List<String> keys = new ArrayList<String>(env.keySet());
        // The keys are sorted so the output order is the same from run to run, since System.getenv
        // promises no order.
        Collections.sort(keys);
        List<String> result = new ArrayList<String>(keys.size());
        for (String key : keys) {
            result.add(key + "=" + env.get(key));
        }
        return result;
    }
    
    @NotNull
    private static List<? extends String> getSystemProperties() {
        List<String> keys = new ArrayList<String>();
        java.util.Properties props = System.getProperties();
        for (Object key : props.keySet()) {
            // Keys that are not Strings are left out, because only String keys can go into the
            // typed list that is sorted below.
            if (key instanceof String) {
                keys.add((String)key);
            }
        }
        Collections.sort(keys);
        List<String> result = new ArrayList<String>(keys.size());
        for (String key : keys) {
            // props.get can return a value that is not a String. String concatenation turns it
            // into text through toString, or "null".
            result.add(key + "=" + props.get(key));
        }
        return result;
    }
}
