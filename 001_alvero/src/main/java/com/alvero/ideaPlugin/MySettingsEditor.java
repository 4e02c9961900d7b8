/*
 * Edits MySettings through one StartupOptionsPanel, converting between its LaunchSettings and the
 * stored option string.
 */
package com.alvero.ideaPlugin;

import com.intellij.openapi.options.SettingsEditor;
import com.alvero.asserts.Asserts;
import com.alvero.common.NotNull;
import com.alvero.common.Nullable;
import com.alvero.ide.LaunchSettings;
import com.alvero.plugin.StartupOptionsPanel;

import javax.swing.JComponent;

public final class MySettingsEditor extends SettingsEditor<MySettings> {
  @Nullable
  private StartupOptionsPanel component;

  @Override
  public void resetEditorFrom(@NotNull MySettings settings) {
    // Reset and apply need createEditor to have run; after disposeEditor the panel is gone and
    // they hit Asserts.fail.
    if (component == null) {
      Asserts.fail();
    }
    component.applySettings(new LaunchSettings(settings.myExternalizedOptions));
  }

  @Override
  public void applyEditorTo(@NotNull MySettings settings) {
    if (component == null) {
      Asserts.fail();
    }
    // Stores the serialized form that resetEditorFrom and configureJvmParameters later feed back
    // into LaunchSettings.
    settings.myExternalizedOptions = component.readSettings().serialize();
  }

  @NotNull
  @Override
  public JComponent createEditor() {
    // Reuses the same panel on repeated calls until disposeEditor clears it.
    if (component == null) {
      component = new StartupOptionsPanel();
    }
    return component;
  }

  @Override
  public void disposeEditor() {
    component = null;
  }
}
