/*
 * Keeps the agent options as one string under a single key in this module's NetBeans preferences.
 * Reading returns an empty string when nothing has been saved yet.
 */
package com.alvero.plugin.netbeans70.settings;

import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;

public final class AlveRoProfilerSettings2 {
  private final static String optionsKey = "externalizedOptions";

  private static Preferences preferences() {
    return NbPreferences.forModule(AlveRoProfilerSettings2.class);
  }

  public static String getExternalizedOptions() {
    return preferences().get(optionsKey, "");
  }

  public static void setExternalizedOptions(String text) {
    preferences().put(optionsKey, text);
  }
}
