/*
 * Static helpers for NetBeans projects and Java platforms: a project's display name and build
 * properties, platform lookup by install folder or Ant name, the project that owns a node's file,
 * and a platform's install path. One PluginServer is created when the class loads, and its port is
 * exposed through getCount. Project properties come from a PropertyEvaluator obtained by
 * reflection from the project's concrete class.
 */
package com.alvero.plugin.netbeans.actions;

import com.alvero.plugin.PluginServer;
import com.alvero.preconditions.NotNull;
import com.alvero.preconditions.Nullable;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.api.java.platform.JavaPlatformManager;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.netbeans.spi.project.support.ant.PropertyEvaluator;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;

public final class ProjectHelper {
  /**
   * Created once in the static initializer and shared by every caller.
   */
  @NotNull
  public final static PluginServer helper;

  static {
    helper = new PluginServer();
  }

  /**
   * Returns the port reported by the shared PluginServer.
   */
  public static int getCount() {
    return helper.getPort();
  }

  @NotNull
  public static String getProjectName(@NotNull Project project) {
    if (project == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    final @NotNull String displayName = project.getLookup().lookup(ProjectInformation.class).getDisplayName();
    if (displayName == null) {
      throw new IllegalStateException("Method must not return null");
    }

    return displayName;
  }

  @NotNull
  public static Map<String,String> getProjectProperties(@NotNull Project project) {
    if (project == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    PropertyEvaluator evaluator = findEvaluator(project, "evaluator");
    if (evaluator == null) evaluator = findEvaluator(project, "getEvaluator");
    return evaluator != null ? evaluator.getProperties() : new HashMap<>();
  }

  @Nullable
  private static PropertyEvaluator findEvaluator(@NotNull Project project, @NotNull String getterName) {
    if (project == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (getterName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    try {
      Method m = project.getClass().getDeclaredMethod(getterName);
      m.setAccessible(true);
      return (PropertyEvaluator)m.invoke(project);
    } catch (Throwable ignored) {
      return null;
    }
  }

  @Nullable
  public static JavaPlatform findPlatformByFolder(@Nullable String platformFolder) {
    if (platformFolder == null) {
      return JavaPlatform.getDefault();
    }

    for (JavaPlatform p : JavaPlatformManager.getDefault().getInstalledPlatforms()) {
      Collection<FileObject> installFolders = p.getInstallFolders();
      final @Nullable File folder;
      folder = (installFolders.size() != 1) ? null : FileUtil.toFile(installFolders.iterator().next());
      if (folder != null) {
        if (com.alvero.util.FileUtil.equalPaths(new File(platformFolder), folder)) {
          return p;
        }
      }
    }
    return null;
  }
  
  @Nullable
  public static JavaPlatform findPlatformByAntName(@Nullable String name) {
    if (name == null || name.equals("default")) {
      return JavaPlatform.getDefault();
    }

    for (JavaPlatform p : JavaPlatformManager.getDefault().getInstalledPlatforms()) {
      if (name.equals(p.getProperties().get("platform.ant.name"))) {
        return p;
      }
    }
    return null;
  }
  
  /**
   * Gets the node's DataObject and asks FileOwnerQuery which project owns its primary file; the
   * result is null when no project owns it.
   */
  public static Project getOwningProject(Node node) {
    DataObject dataObject = node.getCookie(DataObject.class);
    FileObject fo = dataObject.getPrimaryFile();
    return FileOwnerQuery.getOwner(fo);
  }
  
  @Nullable
  public static String getInstallPath(@NotNull JavaPlatform platform) {
    if (platform == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    final Collection<FileObject> folders = platform.getInstallFolders();
    if (folders.isEmpty()) {
        return null;
    } else {
        return folders.iterator().next().getPath();
    }
}
}
