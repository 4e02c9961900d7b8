/*
 * Returns an error message for a non-empty class name that fails Strings.isValidJavaIdentifier,
 * and returns null otherwise, so an empty name passes.
 */
package com.alvero.util;

public class JavaTypeValidator {
    public static String validateJavaTypeOrEmpty(String className, boolean addClassNameToMessage) {
        if (className.isEmpty()) {
            return null;
        } else if (Strings.isValidJavaIdentifier(className)) {
            return null;
        } else {
            return "Invalid class or interface name" + (addClassNameToMessage ? " '" + className + "'" : "");
        }
    }
}
