/*
 * Collects the system property keys as interface constants, so every lookup shares one spelling.
 * The yk-prefixed keys sit alongside keys that the JDK's own graphics and AWT code reads.
 */
package com.alvero;

import com.alvero.annotations.NotNull;

public interface SystemPropertyKeys {
    String TMP_DIR_PROPERTY = "yk.tmp.dir";
    @NotNull String CHECK_UPDATES_PROPERTY = "yk.check.updates";

    /**
     * JDK keys for UI scaling, OpenGL or Metal acceleration, text antialiasing and renderer
     * choice, plus two menu-bar and application-name keys.
     */
    @NotNull String UI_SCALE_ENABLED_PROPERTY = "sun.java2d.uiScale.enabled";
    @NotNull String UI_SCALE_PROPERTY = "sun.java2d.uiScale";
    @NotNull String OPENGL_PROPERTY = "sun.java2d.opengl";
    @NotNull String METAL_PROPERTY = "sun.java2d.metal";
    @NotNull String SYSTEM_AA_FONT_PROPERTY = "awt.useSystemAAFontSettings";
    @NotNull String RENDERER_PROPERTY = "sun.java2d.renderer";
    @NotNull String SCREEN_MENU_BAR_PROPERTY = "apple.laf.useScreenMenuBar";
    @NotNull String APP_NAME_PROPERTY = "apple.awt.application.name";

    @NotNull String UI_SCALE_OVERRIDE_PROPERTY = "yk.uiScale";
    @NotNull String FONT_SIZE_PROPERTY = "yk.font.size";
    @NotNull String FONT_NAME_PROPERTY = "yk.font.name";
    @NotNull String DUMP_FONTS_PROPERTY = "yk.dumpFonts";

    @NotNull String UPDATE_INTERVAL_PROPERTY = "yk.updateInterval";

    @NotNull String LICENSE_CONF_PATH_PROPERTY = "yk.licenseConfPath";
    @NotNull String DO_NOT_TOUCH_LICENSE_PROPERTY = "yk.doNotTouchLicenseConf";
    @NotNull String SHOW_LICENSE_ALERT_PROPERTY = "yk.showLicenseAlert";

    @NotNull String PROXY_LOGGING_PROPERTY = "yk.proxyLogging";
}
