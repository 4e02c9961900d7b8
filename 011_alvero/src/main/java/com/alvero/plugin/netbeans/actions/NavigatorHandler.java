/*
 * Adapts RequestHandler callbacks to Navigator: class and field requests go to openField, method
 * requests to openMethod, and line requests to openLine. Each returns Navigator's result after
 * rejecting null required arguments with IllegalArgumentException.
 */
package com.alvero.plugin.netbeans.actions;

import com.alvero.launch.RequestHandler;
import com.alvero.preconditions.NotNull;
import com.alvero.preconditions.Nullable;

public final class NavigatorHandler implements RequestHandler {
  public NavigatorHandler() {
  }

  @Override
  public boolean matchesClass(@NotNull String className, @Nullable String fieldName) {
    if (className == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return Navigator.openField(className, fieldName);
  }

  @Override
  public boolean matchesMethod(@NotNull String className, @NotNull String methodName, @NotNull String[] paramTypes,
                            @Nullable String sourceFile, int line){
    if (className == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (methodName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (paramTypes == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    return Navigator.openMethod(className, methodName, paramTypes, sourceFile, line);
  }

  @Override
  public boolean matchesLine(@NotNull String className, int line) {
    if (className == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return Navigator.openLine(className, line);
  }

  @Nullable
  @Override
  public String resolveName(@NotNull String className) {
    if (className == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return null;
  }
}
