package com.alvero.ideaPlugin;

import com.intellij.openapi.options.SettingsEditor;
import com.alvero.common.Assert;
import com.alvero.common.NotNull;
import com.alvero.common.Nullable;
import com.alvero.launch.LaunchSettings;
import com.alvero.launch.SettingsPanel;

import javax.swing.JComponent;

/**
 * The panel lives from createEditor to disposeEditor. Reset and apply require it and fail the
 * assertion outside that span.
 */
public final class MySettingsEditor extends SettingsEditor<MySettings> {
  @Nullable
  private SettingsPanel component;

  @Override
  public void resetEditorFrom(@NotNull MySettings settings) {
    if (component == null) {
      Assert.fail();
    }
    component.setSettings(new LaunchSettings(settings.myExternalizedOptions));
  }

  @Override
  public void applyEditorTo(@NotNull MySettings settings) {
    if (component == null) {
      Assert.fail();
    }
    // Stores the panel's settings in the externalized string form that resetEditorFrom passes to
    // LaunchSettings.
    settings.myExternalizedOptions = component.getSettings().externalize();
  }

  @NotNull
  @Override
  public JComponent createEditor() {
    // Returns the same panel on repeated calls until disposeEditor clears it.
    if (component == null) {
      component = new SettingsPanel();
    }
    return component;
  }

  @Override
  public void disposeEditor() {
    component = null;
  }
}
