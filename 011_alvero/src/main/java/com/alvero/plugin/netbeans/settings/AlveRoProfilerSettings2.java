/*
 * Keeps the launch options as a single string in this module's NetBeans preferences under one
 * fixed key. Reads of a missing key yield an empty string.
 */
package com.alvero.plugin.netbeans.settings;

import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;

public final class AlveRoProfilerSettings2 {

    private static final String externalizedOptionsKey = "externalizedOptions";

    private static Preferences preferences() {
        return NbPreferences.forModule(AlveRoProfilerSettings2.class);
    }

    public static String getExternalizedOptions() {
        return preferences().get(externalizedOptionsKey, "");
    }

    public static void setExternalizedOptions(String options) {
        preferences().put(externalizedOptionsKey, options);
    }
}
