/*
 * Stores the profiler options as one string in this module's NetBeans preferences under a fixed
 * key, and reads give an empty string when nothing was stored.
 */
package com.alvero.plugin.netbeans.settings;

import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;

public final class AlveRoProfilerSettings2 {

  private static final String OPTIONS_KEY = "yk-options-v2";

  private static Preferences preferences() {
    return NbPreferences.forModule(AlveRoProfilerSettings2.class);
  }

  public static String getExternalizedOptions() {
    return preferences().get(OPTIONS_KEY, "");
  }

  public static void setExternalizedOptions(String options) {
    preferences().put(OPTIONS_KEY, options);
  }
}
