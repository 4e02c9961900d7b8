package com.alvero.files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JvmInfo {
    public static boolean isDevMode() {
        return ProductInfo.isFallback();
    }

    /**
     * Returns the class path entries of compile output, or the whole class path if there are none.
     */
    @NotNull
    public static String[] getProductionClassPaths() {
        // Only allowed in dev mode, where the class path holds separate output directories.
        if (!JvmInfo.isDevMode()) Assertions.fail();

        List<String> list = new ArrayList<String>();

        // Normalize separators to forward slashes
        String classPath = StringUtils.replace(FlagReader.classPath.value(), "\\", "/");

        // File.pathSeparator is ':' or ';', and neither is special in a regex, so split treats it
        // literally.
        for (String element : classPath.split(File.pathSeparator)) {
            // Keep only compile output entries
            if (element.contains("/production/")) list.add(element);
        }

        // Fall back to the whole class path
        if (list.isEmpty()) list.add(classPath);

        return list.toArray(new String[0]);
    }
}
