/*
 * Launches a NetBeans project under the profiler by writing profiling copies of its Ant scripts
 * and then running targets from those copies. profileProject classifies the project by its
 * concrete class name, rejects free-form and unknown types, and hands Maven projects to
 * MavenProfiler. Otherwise it calls updateBuildFiles, which rewrites build.xml into yjp-build.xml
 * and, outside the J2EE module case, rewrites build-impl.xml into nbproject/yjp-build-impl.xml
 * with the profiler command line injected into JVM arguments. Target names and properties then
 * come mostly from reflective calls into the project type's own action provider, and run against
 * yjp-build.xml. The generated scripts carry delete tasks that remove both copies after the
 * patched targets. validateLaunchOptions is used both by the build-file step and by the module
 * path, and it shows a dialog when it refuses.
 */
package com.alvero.plugin.netbeans70.navigation;

import com.alvero.common.AgentSettings;
import com.alvero.common.CommandLine;
import com.alvero.common.LaunchOptions;
import com.alvero.common.Log;
import com.alvero.common.Messages;
import com.alvero.common.ProfilerEnvironment;
import com.alvero.util.Assertions;
import com.alvero.util.ObjectGraphSearch;
import com.alvero.util.Strings;
import com.alvero.util.XmlUtils;
import com.alvero.plugin.netbeans70.maven.MavenProfiler;
import com.alvero.plugin.netbeans70.settings.AlveRoProfilerSettings2;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CancellationException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.module.api.support.ActionUtils;
import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.api.project.Project;
import org.netbeans.modules.web.api.webmodule.RequestParametersQuery;
import org.netbeans.modules.web.api.webmodule.WebModule;
import org.netbeans.spi.project.ActionProvider;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.Lookup;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ProfileAction {
  /**
   * Relative to the project directory; this script is only read and copied, never overwritten.
   */
  private final static String buildXmlPath = "build.xml";
  private final static String buildImplXmlPath = "nbproject/build-impl.xml";
  /**
   * Profiling copy of build.xml, written into the project directory; every Ant launch path below
   * runs targets from this file.
   */
  private final static String yjpBuildXmlPath = "yjp-build.xml";
  /**
   * Profiling copy of build-impl.xml; the import in the copied build.xml is redirected to it.
   */
  private final static String yjpBuildImplXmlPath = "nbproject/yjp-build-impl.xml";
  /**
   * Name of the target that updateBuildFiles appends to the copied build.xml for J2EE modules.
   */
  private final static String profileJ2eeTargetName = "yjp-profile-j2ee";

  /**
   * @param context nullable
   */
  public static void profileProject(Project profiledProject, String command, Lookup actionLookup, final DataObject context /*may be null*/) {
    if (profiledProject == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    // Dispatch relies on suffixes of the implementation class name, so the package does not
    // matter; for example a Scala J2SEProject also counts as J2SE.
    final String projectType = profiledProject.getClass().getName();
    if (projectType.endsWith("FreeformProject")) {
      showMessage("'Profile' action does not support free form projects, because the necessary information cannot be retrieved automatically from Ant scripts with arbitrary structure.\n\nTo profile, please manually edit project's Ant script, patching the command line that launches the application.\n\nPlease read more in the Examplesoft Java Profiler Help, section \"Enabling profiling manually\".");
      return;
    }
    // A non-null result is the text explaining why profiling cannot start.
    String message = ProfilerEnvironment.checkEnvironment();
    if (message != null) {
      showMessage(message);
      return;
    }

    final Lookup lookup = profiledProject.getLookup();

    // Maven projects use a separate launcher and skip script generation entirely; the context's
    // primary file is passed along when there is one.
    if (projectType.endsWith("NbMavenProjectImpl")) {
      MavenProfiler.profile(profiledProject, context != null ? context.getPrimaryFile() : null);
      return;
    }

    final boolean isJ2SeProject = projectType.endsWith("J2SEProject");
    // True only for the application-client project class, matched by its exact name.
    final boolean isJ2EeWebApp = projectType.equals("org.netbeans.modules.j2ee.clientproject.AppClientProject");
    final boolean isJ2EeModule = projectType.endsWith("WebProject") || projectType.endsWith("EarProject")
        || projectType.endsWith("EjbJarProject");
    final boolean isNbModule = projectType.endsWith("NbModuleProject") || projectType.endsWith("SuiteProject");

    if (!isJ2EeModule && !isJ2SeProject && !isNbModule && !isJ2EeWebApp) {
      showMessage("This project type is not supported: " + projectType);
      return;
    }

    // "run-single" launches one selected file, and the class of its data object tells HTML, JSP
    // and Java sources apart, so this branch needs a non-null context. Every other command leaves
    // all three flags false.
    final boolean runSingleCommand = "run-single".equals(command);
    final boolean jsp;
    final boolean html;
    final boolean java;
    if (runSingleCommand) {
      final String contextClassName = context.getClass().getName();
      html = contextClassName.endsWith("HtmlDataObject");
      jsp = contextClassName.endsWith("JspDataObject");
      java = contextClassName.endsWith("JavaDataObject") || //
          contextClassName.endsWith("FormDataObject");
    } else {
      java = html = jsp = false;
    }

    try {
      // For run-single, only a JSP or HTML file takes the J2EE-style script (a build.xml copy plus
      // the profile target, no build-impl copy). A Java file, even in a web project, gets the
      // build-impl copy with injected JVM arguments. For other commands the project type decides.
      updateBuildFiles(profiledProject, runSingleCommand ? (jsp || html) : isJ2EeModule);
    } catch (CancellationException e) {
      // the user has already been told why the launch cannot proceed
      return;
    } catch (Exception e) {
      Log.logError(e);
      showMessage("Error creating build files for profiling:\n" + e.getMessage());
      return;
    }

    if (isJ2EeWebApp) {
      try {
        // The provider class is loaded through the project's class loader without initialising it,
        // then used as the lookup key.
        Object actionProvider = lookup.lookup(Class.forName(
            "org.netbeans.modules.j2ee.clientproject.AppClientActionProvider", false, profiledProject.getClass().getClassLoader()));
        if (actionProvider == null) {
          showMessage("Error: cannot find org.netbeans.modules.j2ee.clientproject.AppClientActionProvider");
          return;
        }

        Method getTargetNames = actionProvider.getClass().getMethod("getTargetNames", String.class, Lookup.class,
            Properties.class);
        getTargetNames.setAccessible(true);
        Properties props = new Properties();
        // getTargetNames fills props and returns target names; the command is converted to dotted
        // form, so "run-single" is passed as "run.single".
        String[] targets = (String[]) getTargetNames.invoke(actionProvider, command.replace('-', '.'), actionLookup, props);
        if (targets != null) {
          // An empty target list becomes null so that runTarget uses the script's default target,
          // and an empty property set is likewise passed as null.
          if (targets.length == 0) {
            targets = null;
          }
          if (props.keySet().isEmpty()) {
            props = null;
          }
          ActionUtils.runTarget(profiledProject.getProjectDirectory().getFileObject(yjpBuildXmlPath), targets, props);
        }

        return;
      } catch (Exception e) {
        // Reflective failures are rethrown unchecked, so they reach the caller instead of a
        // dialog.
        throw new RuntimeException(e);
      }
    } else if (isJ2SeProject) {
      try {
        // The Scala project's class name also ends with "J2SEProject", so it is caught here and
        // routed to its own provider, whose getTargetNames takes three arguments.
        if ("org.netbeans.modules.scala.project.J2SEProject".equals(projectType)) {
          Object j2seActionProvider = lookup.lookup(Class.forName(
              "org.netbeans.modules.scala.project.J2SEActionProvider", false, profiledProject.getClass().getClassLoader()));
          if (j2seActionProvider == null) {
            showMessage("Error: cannot find org.netbeans.modules.scala.project.J2SEActionProvider");
            return;
          }
          // Unlike the public getMethod lookup above, getDeclaredMethod requires the method to be
          // declared on the provider class itself, with any visibility.
          Method getTargetNames = j2seActionProvider.getClass().getDeclaredMethod("getTargetNames", String.class,
              Lookup.class, Properties.class);
          getTargetNames.setAccessible(true);
          Properties props = new Properties();
          String[] targets = (String[]) getTargetNames.invoke(j2seActionProvider, command.replace('-', '.'), actionLookup, props);
          if (targets != null) {
            if (targets.length == 0) {
              targets = null;
            }
            if (props.keySet().isEmpty()) {
              props = null;
            }
            ActionUtils.runTarget(profiledProject.getProjectDirectory().getFileObject(yjpBuildXmlPath), targets, props);
          }
          return;
        }
        
        String className = "org.netbeans.modules.java.j2seproject.J2SEActionProvider";
        Object j2seActionProvider;
        try {
          // A ClassNotFoundException from the project's class loader is treated like an absent
          // provider, so the field search below runs.
          j2seActionProvider = lookup.lookup(Class.forName(className, false, profiledProject.getClass().getClassLoader()));
        } catch (ClassNotFoundException e) {
          j2seActionProvider = null;
        }
        if (j2seActionProvider == null) {
          // the provider class is not visible; dig it out of the lookup's internal fields
          ObjectGraphSearch search = new ObjectGraphSearch();
          // The path followed is baseLookup, allItems, elementData, then every array element's
          // obj, stopping at an instance named className.
          search.followField("baseLookup");
          search.followField("allItems");
          search.followField("elementData");
          search.expandArrays();
          search.followField("obj");
          search.stopAtClass(className);
          j2seActionProvider = search.search(lookup);

          if (j2seActionProvider == null) {
            // A second, independent path through currentLookups, elementData entries, data,
            // lookups and objectToLookup is tried only when the first finds nothing.
            search = new ObjectGraphSearch();
            search.followField("currentLookups");
            search.followField("elementData");
            search.expandArrays();
            search.followField("data");
            search.followField("lookups");
            search.followField("objectToLookup");
            search.stopAtClass(className);
            j2seActionProvider = search.search(lookup);
          }
        }

        if (j2seActionProvider == null) {
          showMessage("Error: cannot find J2SEActionProvider");
          return;
        }

        // This provider's getTargetNames takes a fourth boolean argument, which is passed as true
        // below.
        Method getTargetNames = j2seActionProvider.getClass().getDeclaredMethod("getTargetNames", String.class,
            Lookup.class, Properties.class, boolean.class);
        getTargetNames.setAccessible(true);
        Properties props = new Properties();
        String[] targets = (String[]) getTargetNames.invoke(j2seActionProvider, command.replace('-', '.'), actionLookup, props,
            true);
        if (targets != null) {
          if (targets.length == 0) {
            targets = null;
          }
          if (props.keySet().isEmpty()) {
            props = null;
          }
          ActionUtils.runTarget(profiledProject.getProjectDirectory().getFileObject(yjpBuildXmlPath), targets, props);
        }
        return;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    if (isNbModule) {
      try {
        // Module and suite projects take their JDK from the "nbjdk.active" Ant name, or else from
        // an "nbjdk.home" path; with neither set, findPlatformByInstallPath(null) gives the
        // default platform.
        Map data = PlatformUtils.getProjectProperties(profiledProject);

        String platformToRunWith = (String) data.get("nbjdk.active");
        final JavaPlatform javaPlatform;
        if (platformToRunWith != null) {
          javaPlatform = PlatformUtils.findPlatformByAntName(platformToRunWith);
        } else {
          // overridden platform:
          String nbjdkHome = (String) data.get("nbjdk.home");
          javaPlatform = PlatformUtils.findPlatformByInstallPath(nbjdkHome);
        }

        // Options come from the stored profiler settings; validateLaunchOptions also applies the
        // platform's Java home to them before the ambiguity check.
        final LaunchOptions options = new LaunchOptions(AlveRoProfilerSettings2.getExternalizedOptions());
        if (!validateLaunchOptions(options, javaPlatform)) {
          return;
        }

        Properties props = new Properties();
        // The options are built without quoting and then wrapped as -J"..." in run.args, so the
        // whole string reaches the "run" target as one value.
        String commandLineOptions = CommandLine.build(options, PlatformUtils.getProjectDisplayName(profiledProject),
            CommandLine.QuoteMode.QUOTE_NOTHING);
        props.put("run.args", "-J\"" + commandLineOptions + "\"");

        // This path does not return; it falls through to the J2EE check, which is false for module
        // and suite types.
        ActionUtils.runTarget(profiledProject.getProjectDirectory().getFileObject(yjpBuildXmlPath), new String[] { "run" }, props);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    if (isJ2EeModule) {
      try {
        Properties properties = new Properties();
        final String targetName;
        // Any command other than run-single runs the profile target appended by updateBuildFiles,
        // which starts profileserver, calls "run", and then deletes yjp-build.xml.
        if (!runSingleCommand) {
          targetName = profileJ2eeTargetName;
        } else {
          final ActionProvider webActionProvider = findWebActionProvider(profiledProject);
          if (webActionProvider == null) {
            showMessage("Can't get WebActionProvider");
            return;
          }
          Class webActionProviderClass = webActionProvider.getClass();

          // For a JSP the URL part comes from the data object's own getURL when it has that
          // method. Otherwise the provider's findJsps picks the selected files, and the
          // file-and-parameters string of the first one is used.
          if (jsp) {
            try {
              if (context == null) {
                Assertions.fail();
              }
              Method getURL = context.getClass().getDeclaredMethod("getURL");
              getURL.setAccessible(true);
              properties.setProperty("client.urlPart", (String) getURL.invoke(context));
            } catch (NoSuchMethodException e) {
              Method findJsps = webActionProviderClass.getDeclaredMethod("findJsps", Lookup.class);
              findJsps.setAccessible(true);
              FileObject[] files = (FileObject[]) findJsps.invoke(webActionProvider, actionLookup);
              if (files == null || files.length == 0) {
                showMessage("No .jsp files specified");
                return;
              }
              properties.setProperty("client.urlPart", RequestParametersQuery.getFileAndParameters(files[0]));
            }
            targetName = profileJ2eeTargetName;
          } else if (html) {
            Method findHtml = webActionProviderClass.getDeclaredMethod("findHtml", Lookup.class);
            findHtml.setAccessible(true);
            FileObject[] files = (FileObject[]) findHtml.invoke(webActionProvider, actionLookup);

            if (files == null || files.length == 0) {
              showMessage("No .html files specified");
              return;
            }
            WebModule wm = WebModule.getWebModule(files[0]);
            // The URL part is the file's path relative to the web module's document base, with
            // spaces escaped; for example "pages/a b.html" becomes "/pages/a%20b.html".
            properties.setProperty("client.urlPart", Strings.replace("/" + FileUtil.getRelativePath(wm.getDocumentBase(),
                files[0]), " ", "%20"));
            targetName = profileJ2eeTargetName;
          } else if (java) {
            // The source-finding helpers and the project field are declared on the provider's
            // superclass, so reflection targets the superclass there.
            Class superclass = webActionProviderClass.getSuperclass();

            boolean test;
            FileObject[] files;
            Method findSources = superclass.getDeclaredMethod("findSources", Lookup.class);
            findSources.setAccessible(true);
            files = (FileObject[]) findSources.invoke(webActionProvider, actionLookup);

            // When no main sources are selected, test sources are tried and test mode is set. A
            // selected main source must also declare a main method.
            if (files == null || files.length == 0) {
              test = true;
              Method findTestSources = superclass.getDeclaredMethod("findTestSources", Lookup.class, boolean.class);
              findTestSources.setAccessible(true);
              files = (FileObject[]) findTestSources.invoke(webActionProvider, actionLookup, false);
              if (files == null || files.length == 0) {
                showMessage("Not .java file specified");
                return;
              }
            } else {
              test = false;
              // CommonProjectUtils is loaded through the superclass's class loader, because the
              // class is resolved from the provider's own module.
              Class commonProjectUtils = superclass.getClassLoader().loadClass(
                  "org.netbeans.modules.java.api.common.util.CommonProjectUtils");
              Method hasMainMethod = commonProjectUtils.getDeclaredMethod("hasMainMethod", FileObject.class);
              hasMainMethod.setAccessible(true);
              if (!((Boolean) hasMainMethod.invoke(null, files[0])).booleanValue()) {
                showMessage("Selected .java file has no \"main\" method");
                return;
              }
            }

            // The provider's private project field gives access to the source-root lists; test
            // mode selects the test roots instead of the main roots.
            Field projectField = superclass.getDeclaredField("project");
            projectField.setAccessible(true);
            Object project = projectField.get(webActionProvider);

            Method getRoot = webActionProviderClass.getDeclaredMethod("getRoot", FileObject[].class, FileObject.class);
            getRoot.setAccessible(true);

            Method getSourceRootsMethod = project.getClass().getDeclaredMethod(test ? "getTestSourceRoots" : "getSourceRoots");
            getSourceRootsMethod.setAccessible(true);

            Method getRootsMethod = getSourceRootsMethod.invoke(project).getClass().getDeclaredMethod("getRoots");
            getRootsMethod.setAccessible(true);

            // getRoot picks the root that contains the file, so relPath is the path inside that
            // root, for example "com/x/Main.java".
            Object roots = getRootsMethod.invoke(getSourceRootsMethod.invoke(project));
            String relPath = FileUtil.getRelativePath((FileObject) getRoot.invoke(webActionProvider, roots, files[0]),
                files[0]);
            setIncludesAndClass(properties, relPath, test);
            // These targets are run from yjp-build.xml, whose import now points at the patched
            // build-impl copy carrying the profiler JVM arguments.
            targetName = test ? "test-single" : "run-main";
          } else {
            showMessage("Profiling not supported");
            return;
          }
        }
        ActionUtils.runTarget(profiledProject.getProjectDirectory().getFileObject(yjpBuildXmlPath), new String[] { targetName },
            properties);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  public static void showMessage(String message) {
    // A message dialog with the profiler title and a single OK button.
    DialogDisplayer.getDefault().notify(
        new NotifyDescriptor(message, Messages.TITLE, -1, 0, new Object[] { NotifyDescriptor.OK_OPTION }, null));
  }

  /**
   * Turns a root-relative source path into Ant properties. For example, "com\x\Main.java" gives
   * javac.includes "com/x/Main.java" and run.class "com.x.Main". In test mode, test.includes and
   * test.class are set instead of run.class.
   */
  private static void setIncludesAndClass(Properties props, String relPath, boolean test) {
    String includes = relPath.replace('\\', '/');
    props.setProperty("javac.includes", includes);
    String s = includes;
    if (s.endsWith(".java")) {
      s = s.substring(0, relPath.length() - 5);
    }
    if (test) {
      props.setProperty("test.includes", includes);
      props.setProperty("test.class", s.replace('/', '.'));
    } else {
      props.setProperty("run.class", s.replace('/', '.'));
    }
  }

  /**
   * Only build.xml and build-impl.xml are read; their copies are regenerated on every call. A
   * CancellationException means validateLaunchOptions refused, after it had already shown its
   * dialog.
   */
  private static void updateBuildFiles(final Project project, final boolean isJ2EeModule) throws Exception {
    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

    FileObject projectDir = project.getProjectDirectory();

    Document doc = db.parse(projectDir.getFileObject(buildXmlPath).getInputStream());
    NodeList imports = doc.getElementsByTagName("import");
    for (int i = 0; i < imports.getLength(); i++) {
      Element imprt = (Element) imports.item(i);
      String fileName = XmlUtils.getAttribute(imprt, "file");
      // Only an import whose file is exactly "nbproject/build-impl.xml" is redirected, and only
      // outside the J2EE case; other imports keep their targets.
      if (buildImplXmlPath.equals(fileName) && !isJ2EeModule) {
        imprt.getAttributeNode("file").setValue(yjpBuildImplXmlPath);
      }
    }

    if (isJ2EeModule) {
      // The appended target starts profileserver, then calls "run" through antcall, then deletes
      // yjp-build.xml, in that order.
      Element ultimateTarget = doc.createElement("target");
      ultimateTarget.setAttribute("name", profileJ2eeTargetName);
      ultimateTarget.setAttribute("description", "Profile J2EE server");

      Element profileserver = doc.createElement("profileserver");

      Element antcallDeployAndRun = doc.createElement("antcall");
      antcallDeployAndRun.setAttribute("target", "run");

      ultimateTarget.appendChild(profileserver);
      ultimateTarget.appendChild(antcallDeployAndRun);
      ultimateTarget.appendChild(createDeleteElement(doc, yjpBuildXmlPath));

      NodeList currentProjects = doc.getElementsByTagName("project");
      // Requires exactly one project element, counting nested ones, to hold the new target.
      if (currentProjects.getLength() != 1) {
        showMessage("Invalid build.xml file");
        return;
      }
      currentProjects.item(0).appendChild(ultimateTarget);
    }

    // The build.xml copy is written before build-impl is processed, so a J2EE module ends with
    // only yjp-build.xml.
    writeProjectBuildFile(doc, yjpBuildXmlPath, project);

    if (isJ2EeModule) {
      return;
    }

    doc = db.parse(projectDir.getFileObject(buildImplXmlPath).getInputStream());
    NodeList targets = doc.getElementsByTagName("target");
    // Unlike the module path, the platform here comes from the "platform.active" Ant name; if that
    // property is missing, the default platform is selected.
    String javaPlatformPropertyName = "platform.active";

    Map props = PlatformUtils.getProjectProperties(project);
    String javaPlatformName = (String) props.get(javaPlatformPropertyName);
    JavaPlatform javaPlatform = PlatformUtils.findPlatformByAntName(javaPlatformName);

    final LaunchOptions options = new LaunchOptions(AlveRoProfilerSettings2.getExternalizedOptions());
    if (!validateLaunchOptions(options, javaPlatform)) {
      throw new CancellationException();
    }
    String commandLineOptions = CommandLine.build(options, PlatformUtils.getProjectDisplayName(project),
        CommandLine.QuoteMode.QUOTE_NOTHING);

    for (int i = 0; i < targets.getLength(); i++) {
      Element elTarget = (Element) targets.item(i);
      String targetName = XmlUtils.getAttribute(elTarget, "name");
      // For the java and run macro targets, the options are prepended to the first jvmarg that has
      // a "line" attribute only; for example line="-Xmx512m" becomes "<options> -Xmx512m". Delete
      // tasks are then added to the first sequential element.
      if ("-init-macrodef-java".equals(targetName) || "-init-run-macros".equals(targetName)) {
        NodeList jvmargs = elTarget.getElementsByTagName("jvmarg");
        for (int j = 0; j < jvmargs.getLength(); j++) {
          Element elJvmarg = (Element) jvmargs.item(j);
          Attr attrValue = elJvmarg.getAttributeNode("line");
          if (attrValue != null) {
            attrValue.setValue(commandLineOptions + ' ' + attrValue.getValue());
            break;
          }
        }
        appendDeleteTasks((Element) elTarget.getElementsByTagName("sequential").item(0), doc);
        continue;
      }
      // For the JUnit macros, a new jvmarg carrying the options is appended to the first junit
      // task. A target without such a task is left untouched, including its delete tasks.
      if ("-init-macrodef-junit".equals(targetName) || "-init-macrodef-junit-single".equals(targetName)
          || "-init-macrodef-junit-batch".equals(targetName)) {
        Element junitTask = (Element) elTarget.getElementsByTagName("junit").item(0);
        if (junitTask != null) {
          Element elJvmarg = doc.createElement("jvmarg");
          elJvmarg.setAttribute("line", commandLineOptions);
          junitTask.appendChild(elJvmarg);
          appendDeleteTasks((Element) elTarget.getElementsByTagName("sequential").item(0), doc);
        }
        continue;
      }
      // The TestNG macro gets the same treatment, keyed on its first testng task.
      if ("-init-macrodef-testng".equals(targetName)) {
        Element testngTask = (Element) elTarget.getElementsByTagName("testng").item(0);
        if (testngTask != null) {
          Element elJvmarg = doc.createElement("jvmarg");
          elJvmarg.setAttribute("line", commandLineOptions);
          testngTask.appendChild(elJvmarg);
          appendDeleteTasks((Element) elTarget.getElementsByTagName("sequential").item(0), doc);
        }
      }
    }

    writeProjectBuildFile(doc, yjpBuildImplXmlPath, project);
  }

  /**
   * Both generated scripts are deleted at the end of the macro body, so each patched run removes
   * them afterwards.
   */
  private static void appendDeleteTasks(Element sequentialElement, Document doc) {
    sequentialElement.appendChild(createDeleteElement(doc, yjpBuildXmlPath));
    sequentialElement.appendChild(createDeleteElement(doc, yjpBuildImplXmlPath));
  }

  /**
   * In Ant, quiet suppresses failure when the file is already gone, and deleteonexit defers the
   * deletion if the file cannot be removed immediately.
   */
  private static Element createDeleteElement(Document doc, String fileName) {
    Element element = doc.createElement("delete");
    element.setAttribute("file", fileName);
    element.setAttribute("quiet", "true");
    element.setAttribute("verbose", "false");
    element.setAttribute("deleteonexit", "true");
    return element;
  }

  /**
   * Creates the file under the project directory on first use, including folders in a path such as
   * nbproject/yjp-build-impl.xml, and then overwrites it while holding a FileLock.
   */
  private static void writeProjectBuildFile(Document document, String fileName, Project project) throws Exception {
    FileObject buildXml = project.getProjectDirectory().getFileObject(fileName);
    if (buildXml == null) {
      buildXml = FileUtil.createData(project.getProjectDirectory(), fileName);
    }
    FileLock lock = buildXml.lock();
    OutputStream os = buildXml.getOutputStream(lock);
    writeDocument(document, new BufferedOutputStream(os));
    os.close();
    lock.releaseLock();
  }

  private static void writeDocument(Document document, OutputStream os) {
    try {
      Source source = new DOMSource(document);
      Result result = new StreamResult(os);
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // The output is indented; any TransformerException ends the call silently.
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(source, result);
    } catch (TransformerException e) {
      return;
    }
  }

  private static ActionProvider findWebActionProvider(Project project) {
    if (project == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    String expectedName = "org.netbeans.modules.web.project.WebActionProvider";

    // If the provider found first is itself the web provider, it is returned directly.
    ActionProvider ap = (ActionProvider) project.getLookup().lookup(ActionProvider.class);
    if (expectedName.equals(ap.getClass().getName())) {
      return ap;
    }
    try {
      // Otherwise the private lkpResult field of that provider is read, and its instances are
      // scanned for one whose class has the expected name.
      Field lkpResultField = ap.getClass().getDeclaredField("lkpResult");
      lkpResultField.setAccessible(true);
      Collection lookupInstances = ((Lookup.Result) lkpResultField.get(ap)).allInstances();
      for (Iterator i = lookupInstances.iterator(); i.hasNext();) {
        ap = (ActionProvider) i.next();
        if (expectedName.equals(ap.getClass().getName())) {
          return ap;
        }
      }
    } catch (Throwable e) {
      return null;
    }
    return null;
  }

  /**
   * Applies the platform's install path as Java home (null when no platform or no folder is
   * known), then refuses when it cannot tell whether a 32-bit or 64-bit agent is needed. Every
   * false result comes with a dialog shown here.
   */
  public static boolean validateLaunchOptions(LaunchOptions options, JavaPlatform javaPlatform) {
    if (options == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    Log.logDebug("javaPlatform = " + javaPlatform);
    String javaHome = null;
    if (javaPlatform != null) {
      // getInstallPath returns null for a platform without install folders, so javaHome can stay
      // null even with a platform.
      javaHome = PlatformUtils.getInstallPath(javaPlatform);
      Log.logDebug("javaHome = " + javaHome);
    }

    AgentSettings.applyJavaHome(options, javaHome);

    if (options.isJvmKindAmbiguous()) {
      showMessage("Cannot launch: it's impossible to automatically detect whether a 32-bit or a 64-bit JVM will be used\n"
          + "in order to supply appropriate profiler agent version.\n"
          + "\n"
          + "To solve the problem, explicitly choose the JVM kind in the configuration settings.");
      return false;
    }
    return true;
  }

}
