/*
 * Writes a diagnostic report through Logger at MESSAGE level. It logs fixed build and runtime
 * lines, then every system property, and, only when the logger is verbose, every environment
 * variable. Each block starts with a heading and a dashed line. Lines go straight to Logger.log,
 * so unlike the static logMessage helpers they carry no caller prefix.
 */
package com.alvero.i.logging;

import com.alvero.checks.NotNull;
import com.alvero.files.FlagReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SystemInfo
{
    @NotNull
    public static List<? extends String> systemInfoLines()
    {
        // The product and commit lines are fixed text. Only the Date line uses the current time,
        // and the runtime values come from FlagReader fields.
        final List<String> out = Arrays.asList(
            "Product: Acme Analyzer 2026.3.176 - built on " + LogFormatter.formatDate(new Date(1785758037307L)),
            "Commit: c451450b11c9a08c82ec257b37ddc505b8253cfe",
            "Date:" + LogFormatter.formatDate(new Date()),
            "JDK: " + FlagReader.javaVersion,
            "OS arch: " + FlagReader.osArch,
            "OS version: " + FlagReader.osVersion,
            "OS: " + FlagReader.osName,
            "VM version: " + FlagReader.vmVersion,
            "VM: " + FlagReader.vmName,
            "Vendor: " + FlagReader.vendor
        );

        if (out == null) throw new IllegalStateException("Method must not return null");

        return out;
    }

    public static void logSystemInfo()
    {
        final String initialMessage = "System info:";
        final String separator = "--------------------------------------------------";

        final Logger logger = Logger.getInstance();

        // Every line is a separate record, so each one gets its own timestamp in the sinks.
        logger.log(Severity.MESSAGE, initialMessage, null);
        logger.log(Severity.MESSAGE, separator, null);

        for (final String line: SystemInfo.systemInfoLines())
        {
            logger.log(Severity.MESSAGE, line, null);
        }

        final String systemPropertiesInitialMessage = "System properties:";
        final String systemPropertiesSeparator = "--------------------------------------------------";

        logger.log(Severity.MESSAGE, systemPropertiesInitialMessage, null);
        logger.log(Severity.MESSAGE, systemPropertiesSeparator, null);

        for (final String line: SystemInfo.systemPropertyLines())
        {
            logger.log(Severity.MESSAGE, line, null);
        }

        // The environment block is skipped entirely unless setVerbose or the startup property
        // turned verbose mode on.
        if (logger.isVerbose())
        {
            final String envInitialMessage = "Environment:";
            final String envSeparator = "--------------------------------------------------";

            logger.log(Severity.MESSAGE, envInitialMessage, null);
            logger.log(Severity.MESSAGE, envSeparator, null);

            for (final String line: SystemInfo.environmentLines())
            {
                logger.log(Severity.MESSAGE, line, null);
            }
        }
    }

    @NotNull
    private static List<? extends String> environmentLines()
    {
        // Sorting the keys makes the listing order independent of the map's iteration order.
        final Map<String, String> env = System.getenv();
        final List<String> keys = new ArrayList<>(env.keySet());
        Collections.sort(keys);
        final List<String> out = new ArrayList<>(keys.size());
        for (final String key: keys)
        {
            out.add(key + '=' + env.get(key));
        }

        if (out == null) throw new IllegalStateException("Method must not return null");

        return out;
    }

    @NotNull
    private static List<? extends String> systemPropertyLines()
    {
        final List<String> keys = new ArrayList<>();
        final Properties props = System.getProperties();
        // Properties may hold keys that are not Strings; these are left out. Values are read with
        // get and joined by concatenation, so a non-String value appears in its toString form.
        for (final Object item: props.keySet())
        {
            if (item instanceof String)
            {
                keys.add((String) item);
            }
        }
        Collections.sort(keys);
        final List<String> out = new ArrayList<>(keys.size());
        for (final String key: keys)
        {
            out.add(key + '=' + props.get(key));
        }

        if (out == null) throw new IllegalStateException("Method must not return null");

        return out;
    }
}
