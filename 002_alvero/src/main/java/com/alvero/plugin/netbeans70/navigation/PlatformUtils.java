/*
 * Static helpers that resolve NetBeans project and Java platform details for a profiling launch.
 * They cover a project's display name and its evaluated Ant properties, the installed JavaPlatform
 * that matches an Ant name or an install folder, the project that owns a node's file, and a
 * platform's install path. Project properties are read by reflectively calling a no-argument
 * evaluator getter on the concrete project class, so a project type without such a getter yields
 * an empty map rather than an error. The platform lookups fall back to the default platform when
 * no name or path is given, and return null when an explicit one matches nothing.
 */
package com.alvero.plugin.netbeans70.navigation;

import com.alvero.util.FileUtils;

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

public final class PlatformUtils {

  public static String getProjectDisplayName(Project project) {
    if (project == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    // Requires the project's lookup to supply a ProjectInformation.
    ProjectInformation info = (ProjectInformation) project.getLookup().lookup(ProjectInformation.class);

    String displayName = info.getDisplayName();
    if (displayName == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return displayName;
  }
  
  public static Map getProjectProperties(Project project) {
    if (project == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    // Tries the getter name "evaluator" first and "getEvaluator" second. Each attempt returns null
    // instead of throwing when the method is absent.
    PropertyEvaluator evaluator = invokeEvaluatorGetter(project, "evaluator");
    if (evaluator == null) {
      evaluator = invokeEvaluatorGetter(project, "getEvaluator");
    }
    // With neither getter present the caller gets a fresh empty map, so lookups such as
    // get("nbjdk.active") return null instead of failing.
    Map properties = evaluator != null ? evaluator.getProperties() : new HashMap();

    if (properties == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return properties;
  }
  
  private static PropertyEvaluator invokeEvaluatorGetter(Project project, String getterName) {
    if (project == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (getterName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    try {
      // getDeclaredMethod only sees methods declared on the project's own class, not inherited
      // ones; setAccessible allows a non-public getter to be called.
      Method m = project.getClass().getDeclaredMethod(getterName);
      m.setAccessible(true);
      return (PropertyEvaluator) m.invoke(project);
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * @param installPath
   *          nullable
   */
  public static JavaPlatform findPlatformByInstallPath(String installPath) {
    if (installPath == null) {
      // A null path means no override was given, so the IDE's default platform is used.
      return JavaPlatform.getDefault();
    }
    JavaPlatformManager jpm = JavaPlatformManager.getDefault();
    JavaPlatform[] platforms = jpm.getInstalledPlatforms();
    for (int i = 0; i < platforms.length; i++) {
      JavaPlatform platform = platforms[i];
      Collection folders = platform.getInstallFolders();
      File root;
      // Only platforms with exactly one install folder are compared; one with zero or several
      // folders gets a null root and is skipped.
      if (folders.size() == 1) {
        root = FileUtil.toFile((FileObject) folders.iterator().next());
      } else {
        root = null;
      }
      if (root != null) {
        // The first match in installed-platform order wins.
        if (FileUtils.isSameCanonicalPath(new File(installPath), root)) {
          return platform;
        }
      }
    }
    return null;
  }

  /**
   * @return nullable
   */
  public static JavaPlatform findPlatformByAntName(String antName) {
    // A null name or the literal "default" selects the default platform without scanning.
    if (antName == null || antName.equals("default")) {
      return JavaPlatform.getDefault();
    }
    JavaPlatformManager jpm = JavaPlatformManager.getDefault();
    JavaPlatform[] platforms = jpm.getInstalledPlatforms();
    for (int i = 0; i < platforms.length; i++) {
      JavaPlatform platform = platforms[i];
      // Matches each platform's "platform.ant.name" property; a platform without that property
      // yields null, which never equals the non-null antName.
      if (antName.equals((String) platform.getProperties().get("platform.ant.name"))) {
        return platform;
      }
    }
    return null;
  }

  /**
   * @return nullable
   */
  public static Project getProjectOfNode(Node node) {
    // Requires the node to carry a DataObject cookie; the owner query gives null when no project
    // owns its primary file.
    return (FileOwnerQuery.getOwner(node.getCookie(DataObject.class).getPrimaryFile()));
  }

  /**
   * @return nullable
   */
  public static String getInstallPath(JavaPlatform platform) {
    if (platform == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    Collection folders = platform.getInstallFolders();
    // A platform with no install folders has no path; otherwise only the first folder is used,
    // even if there are several.
    if (folders.isEmpty()) {
      return null;
    }
    FileObject installFolder = (FileObject) folders.iterator().next();
    String installPath = installFolder.getPath();
    return installPath;
  }

}
