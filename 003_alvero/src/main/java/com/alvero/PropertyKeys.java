/*
 * Names of JVM system properties. The yk. keys are the profiler's own settings, and the rest are
 * standard Java2D, AWT and macOS keys. As interface fields they are all implicitly public static
 * final.
 */
package com.alvero;

import org.jetbrains.annotations.NotNull;

public interface PropertyKeys {
    String tmpDirProperty = "yk.tmp.dir";

    @NotNull
    String checkUpdatesProperty = "yk.check.updates";

    /**
     * These Java2D, AWT antialiasing and macOS menu-bar and application-name keys are switches the
     * JDK itself reads, unlike the yk. keys.
     */
    @NotNull
    String java2dUiScaleEnabledProperty = "sun.java2d.uiScale.enabled";
    @NotNull
    String java2dUiScaleProperty = "sun.java2d.uiScale";
    @NotNull
    String java2dOpenGlProperty = "sun.java2d.opengl";
    @NotNull
    String java2dMetalProperty = "sun.java2d.metal";
    @NotNull
    String awtSystemAaFontSettingsProperty = "awt.useSystemAAFontSettings";
    @NotNull
    String java2dRendererProperty = "sun.java2d.renderer";
    @NotNull
    String appleMenuBarProperty = "apple.laf.useScreenMenuBar";
    @NotNull
    String appleAppNameProperty = "apple.awt.application.name";

    @NotNull
    String uiScaleProperty = "yk.uiScale";

    @NotNull
    String fontSizeProperty = "yk.font.size";

    @NotNull
    String fontNameProperty = "yk.font.name";

    @NotNull
    String dumpFontsProperty = "yk.dumpFonts";

    @NotNull
    String updateIntervalProperty = "yk.updateInterval";

    @NotNull
    String licenseConfPathProperty = "yk.licenseConfPath";

    @NotNull
    String doNotTouchLicenseConfProperty = "yk.doNotTouchLicenseConf";

    @NotNull
    String showLicenseAlertProperty = "yk.showLicenseAlert";

    @NotNull
    String proxyLoggingProperty = "yk.proxyLogging";
}
