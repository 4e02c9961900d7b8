/*
 * Holds a process's command line and display name, which Gson serializes as "cmd" and "name". The
 * PID-based constructor derives both values. An empty command line is replaced by native lookups
 * for both fields. Otherwise the name comes from a native marker, then from recognised server main
 * classes, and finally from a heuristic that trims the command line down to a jar, executable or
 * simple class name.
 */
package com.alvero.attach;

import com.google.gson.annotations.SerializedName;
import com.alvero.Natives;
import com.alvero.files.StringUtils;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public final class ProcessDescriptor {
    @SerializedName("cmd")
    @NotNull
    public final String commandLine;

    @SerializedName("name")
    @NotNull
    public final String appName;

    public ProcessDescriptor(@NotNull String commandLine, @NotNull String appName) {
        this.commandLine = commandLine;
        this.appName = appName;
    }

    public ProcessDescriptor(int pid, @NotNull String commandLine) {
        if (commandLine.isEmpty()) {
            this.commandLine = Natives.getCommandLineByPid(pid);
            this.appName = Natives.getAppName(pid);
        } else {
            this.commandLine = commandLine;
            // A non-empty marker name overrides everything derived from the command line.
            String appName = Natives.getAppNameFromMarker(pid);
            if (!appName.isEmpty()) {
                this.appName = appName;
            } else {
                String cmd = this.commandLine;
                // These are plain substring checks in a fixed order, so the first match wins.
                if (cmd.contains("com.sun.enterprise.glassfish.bootstrap.ASMain")) {
                    this.appName = "GlassFish";
                } else if (cmd.contains("org.apache.catalina.startup.Bootstrap")) {
                    this.appName = "Tomcat";
                } else if (cmd.contains("org.eclipse.jetty.start.Main")) {
                    this.appName = "Jetty";
                } else {
                    // The V2 class is removed first because the shorter name is its prefix; the
                    // other order would leave a stray "V2" behind.
                    cmd = StringUtils.replace(cmd, "com.intellij.rt.execution.application.AppMainV2", "").trim();
                    cmd = StringUtils.replace(cmd, "com.intellij.rt.execution.application.AppMain", "").trim();

                    boolean extAdded = true;
                    // For each extension, the text up to its first case-insensitive occurrence is
                    // kept if it names an existing file. This preserves paths containing spaces,
                    // so "/opt/my app/tool.jar -x" becomes "/opt/my app/tool.jar". A later
                    // matching extension overrides an earlier one.
                    for (String ext : new String[]{".jar", ".exe"}) {
                        int extPos = cmd.toLowerCase().indexOf(ext);
                        if (extPos != -1) {
                            String cmdEx = cmd.substring(0, extPos + ext.length());
                            if (new File(cmdEx).isFile()) {
                                extAdded = false;
                                cmd = cmdEx;
                            }
                        }
                    }

                    // extAdded stays true when no prefix was an existing file; the first
                    // space-separated token is then used instead.
                    if (extAdded) {
                        cmd = StringUtils.substringBefore(cmd, ' ');
                    }

                    cmd = StringUtils.removeSuffix(cmd, ".app/Contents/MacOS/JavaAppLauncher");
                    cmd = StringUtils.trimRepeatedChar(StringUtils.trimRepeatedChar(cmd, '/'), '\\');

                    // A ".jar" suffix is dropped and ".exe" is kept. Anything else is reduced to
                    // the text after the last dot, so "com.example.Main" becomes "Main".
                    if (cmd.endsWith(".jar")) {
                        cmd = StringUtils.removeSuffix(cmd, ".jar");
                    } else if (cmd.endsWith(".exe")) {

                    } else {
                        cmd = StringUtils.substringAfterLast(cmd, '.');
                    }

                    this.appName = cmd;
                }
            }
        }
    }
}
