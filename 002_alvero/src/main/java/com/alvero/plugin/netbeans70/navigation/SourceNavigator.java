/*
 * Implements the Navigator interface by rejecting null required arguments and passing each request
 * unchanged to the matching NavigationSupport method.
 */
package com.alvero.plugin.netbeans70.navigation;

import com.alvero.ide.Navigator;

public final class SourceNavigator implements Navigator {
  @Override
  public boolean openClassOrField(String className, String fieldName) {
    if (className == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // fieldName may be null, which opens the class itself.
    return NavigationSupport.openClassOrField(className, fieldName);
  }

  @Override
  public boolean openMethod(String className, String methodName, String[] parameterTypes, String fileName, int lineNumber) {
    if (className == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (methodName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (parameterTypes == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    // fileName may be null, in which case the method is found by element lookup rather than by
    // file path.
    return NavigationSupport.openMethod(className, methodName, parameterTypes, fileName, lineNumber);
  }

  @Override
  public boolean openLine(String className, int lineNumber) {
    if (className == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return NavigationSupport.openLine(className, lineNumber);
  }
}
