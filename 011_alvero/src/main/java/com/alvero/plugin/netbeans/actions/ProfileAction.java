/*
 * Launches a NetBeans project under the profiler agent. It picks a route from the project's
 * implementation class name, then runs Ant targets from a generated yjp-build.xml. For Ant
 * projects, patchBuildScripts first copies build.xml to yjp-build.xml. For non-web runs it also
 * writes nbproject/yjp-build-impl.xml with the agent option added to its JVM arguments and with
 * delete tasks for both copies; web runs instead get an added yjp-profile-j2ee target that starts
 * the server in profile mode. profile then gets target names and properties from the project's own
 * action provider, reached through reflection, and runs them against yjp-build.xml, while Maven
 * projects go to MavenRunner without any script patching.
 */
package com.alvero.plugin.netbeans.actions;

import com.alvero.preconditions.Nullable;
import com.alvero.ide.ArchitectureDetector;
import com.alvero.launch.AgentCommand;
import com.alvero.ide.InstallationChecker;
import com.alvero.ide.LaunchSettings;
import com.alvero.ide.PluginLog;
import com.alvero.util.ObjectGraphSearch;
import com.alvero.files.StringUtils;
import com.alvero.util.XmlUtil;
import com.alvero.preconditions.NotNull;
import com.alvero.plugin.netbeans.PatchedProfiler;
import com.alvero.plugin.netbeans.maven.MavenRunner;
import com.alvero.plugin.netbeans.settings.AlveRoProfilerSettings2;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CancellationException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.apache.tools.ant.module.api.support.ActionUtils;
import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.api.project.Project;
import org.netbeans.modules.web.api.webmodule.RequestParametersQuery;
import org.netbeans.modules.web.api.webmodule.WebModule;
import org.netbeans.spi.project.ActionProvider;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.execution.ExecutorTask;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.Lookup;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds only static members; nothing here keeps state between calls except the
 * PatchedProfiler.enabled flag it sets.
 */
public final class ProfileAction {

  private static final String BUILD_XML_FILE = "build.xml";  
  private static final String BUILD_IMPL_XML_FILE = "nbproject/build-impl.xml";
  /**
   * Generated copies live in the project directory next to the originals; every Ant run below is
   * started on yjp-build.xml, and YJP_BUILD_IMPL_XML_FILE is the path its build-impl import is
   * redirected to.
   */
  private static final String YJP_BUILD_XML_FILE = "yjp-build.xml";
  private static final String YJP_BUILD_IMPL_XML_FILE = "nbproject/yjp-build-impl.xml";
  /**
   * Name of the target that patchBuildScripts adds for web runs; profile also compares against it
   * to decide whether the Lookup patch must be present and PatchedProfiler enabled.
   */
  private static final String YJP_PROFILE_J2EE_TARGET = "yjp-profile-j2ee";
  
  @SuppressWarnings({"ConstantConditions"})
  public static void profile(@NotNull Project p, String command, Lookup buildScriptLookup, @Nullable DataObject dataObject) {
    // Every decision below matches this class name as a string, by suffix or by exact equality, so
    // no project type is referenced at compile time.
    String projectClass = p.getClass().getName();

    // Freeform projects are refused before the installation check, so no script is touched for
    // them.
    if (projectClass.endsWith("FreeformProject")) {
      // Freeform project:
      showMessage("\'Profile\' action does not support free form projects," + " because the necessary information cannot be retrieved automatically from Ant scripts" +
                      " with arbitrary structure.\n\n" + "To profile, please manually edit project's Ant script, patching the command line that launches the application.\n\n" +
                      "Please read more in the AlveRo Java Profiler Help, section \"Enabling profiling manually\".");
      return;
    }

    // A non-null result is the error text to show; null means the launch may go on.
    String failedError = InstallationChecker.checkInstallation();
    if (failedError != null) {
      showMessage(failedError);
      return;
    }

    // The action providers are found in the project's lookup; the files they act on, in buildScriptLookup.
    final Lookup lookup = p.getLookup();

    // Maven projects skip the Ant script patching entirely; MavenRunner gets the action's primary
    // file, or null when no data object was given, and launches asynchronously.
    if (projectClass.endsWith("NbMavenProjectImpl")) {
      FileObject primaryFile = null;
      if (dataObject != null) {
        primaryFile = dataObject.getPrimaryFile();
      }
      MavenRunner.launchAsync(p, primaryFile);
      return;
    }

    // known project types:
    boolean j2se = projectClass.endsWith("J2SEProject");
    // At most one of these four flags can be true, since the suffixes and the exact name all
    // differ; each branch below relies on that.
    boolean j2ee = projectClass.equals("org.netbeans.modules.j2ee.clientproject.AppClientProject");
    boolean web = projectClass.endsWith("WebProject") ||
                  projectClass.endsWith("EarProject") ||
                  projectClass.endsWith("EjbJarProject");
    boolean nb = projectClass.endsWith("NbModuleProject") ||
                 projectClass.endsWith("SuiteProject");

    if (!web && !j2se && !nb && !j2ee) {
      showMessage("This project type is not supported: " + projectClass);
      return;
    }

    // The file-type flags are set only for run-single; for a whole-project run they stay false and
    // the web flag alone shapes the scripts.
    boolean runSingle = "run-single".equals(command);
    // Without a data object the name is empty, so none of the suffix tests below can match.
    String dataObjCls = dataObject != null ? dataObject.getClass().getName() : "";
    boolean isHtml = false, isJava = false, isJsp = false;
    if (runSingle) {
      isHtml = dataObjCls.endsWith("HtmlDataObject");
      isJava = dataObjCls.endsWith("JavaDataObject") || dataObjCls.endsWith("FormDataObject");
      isJsp = dataObjCls.endsWith("JspDataObject");
    }

    // Patch build & deployment scripts
    try {
      // For run-single only a JSP or HTML file gets the web-style script with the server target; a
      // Java file in a web project gets the patched build-impl.xml like a plain project. Example:
      // run-single on a .java file in a WebProject passes false here.
      patchBuildScripts(p, runSingle ? (isJsp || isHtml) : web);
    } catch (CancellationException ex) {
      // the user has already been told why the launch cannot proceed
      return;
    } catch (Exception ex) {
      // Parse or write errors from patching are logged and shown, and nothing is launched.
      PluginLog.logError(ex);
      showMessage("Error creating build files for profiling:\n" + ex.getMessage());
      return;
    }

    if (j2ee) {
      // Web application client:
      try {
        // The provider class is loaded through the project's class loader without initializing it,
        // and the Class object then serves as the key for the instance in the project lookup.
        Class<?> actionProviderCls = Class.forName("org.netbeans.modules.j2ee.clientproject.AppClientActionProvider", false,
                        p.getClass().getClassLoader());
        Object actionProvider = lookup.lookup(actionProviderCls);
        if (actionProvider == null) {
          showMessage("Error: cannot find org.netbeans.modules.j2ee.clientproject.AppClientActionProvider");
          return;
        }

        // AppClientActionProvider.getTargetNames
        Method getTarget_m = actionProvider.getClass().getMethod("getTargetNames", new Class[]{String.class, Lookup.class,
                        Properties.class});
        getTarget_m.setAccessible(true);

        Properties props = new Properties();
        // The provider fills props and returns the targets for the command, named with dots, so
        // run-single is passed as run.single. Running them on yjp-build.xml rather than build.xml
        // makes the redirected import take effect.
        String[] targets = (String[])getTarget_m.invoke(actionProvider, new Object[]{command.replace('-', '.'), buildScriptLookup, props});
        if (targets != null) {
          // Empty targets or properties are turned into null before runTarget; a null targets
          // result means nothing is run at all.
          if (targets.length == 0) targets = null;
          if (props.keySet().isEmpty()) props = null;
          ActionUtils.runTarget(p.getProjectDirectory().getFileObject(YJP_BUILD_XML_FILE), targets, props);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      return;
    }

    // j2se project
    if (j2se) {
      try {
        Object actionProvider;

        // For Scala projects:
        if ("org.netbeans.modules.scala.project.J2SEProject".equals(projectClass)) {
          Class<?> ap = Class.forName("org.netbeans.modules.scala.project.J2SEActionProvider", false,
                          p.getClass().getClassLoader());
          actionProvider = lookup.lookup(ap);
          if (actionProvider == null) {
            showMessage("Error: cannot find org.netbeans.modules.scala.project.J2SEActionProvider");
            return;
          }

          // J2SEActionProvider.getTargetNames
          Method getTarget_m = actionProvider.getClass().getDeclaredMethod("getTargetNames", new Class[]{String.class, Lookup.class,
                          Properties.class});
          // getDeclaredMethod only finds a method declared on the provider's own class, not
          // inherited; this variant takes three parameters, unlike the regular provider's four.
          getTarget_m.setAccessible(true);

          Properties props = new Properties();
          String[] targets = (String[])getTarget_m.invoke(actionProvider, new Object[]{command.replace('-', '.'), buildScriptLookup, props});
          if (targets != null) {
            if (targets.length == 0) targets = null;
            if (props.keySet().isEmpty()) props = null;
            ActionUtils.runTarget(p.getProjectDirectory().getFileObject(YJP_BUILD_XML_FILE), targets, props);
          }
          return;
        }

        // For regular java projects:
        String clsName = "org.netbeans.modules.java.j2seproject.J2SEActionProvider";
        // A missing provider class is not fatal here; it falls through to the field search below.
        try {
          Class<?> ap = Class.forName(clsName, false, p.getClass().getClassLoader());
          actionProvider = lookup.lookup(ap);
        } catch (ClassNotFoundException e) {
          actionProvider = null;
        }

        if (actionProvider == null) {
          // Configured as a chain of field names, with array elements expanded after elementData,
          // ending at an object whose class is clsName; a null result means this chain reached no
          // such object.
          ObjectGraphSearch rl = new ObjectGraphSearch();
          rl.followField("baseLookup");
          rl.followField("allItems");
          rl.followField("elementData");
          rl.expandArrays();
          rl.followField("obj");
          rl.stopAtClass(clsName);
          actionProvider = rl.search(lookup);
          if (actionProvider == null) {
            // A second chain, through currentLookups down to objectToLookup, is tried only when
            // the first finds nothing.
            ObjectGraphSearch rlR = new ObjectGraphSearch();
            rlR.followField("currentLookups");
            rlR.followField("elementData");
            rlR.expandArrays();
            rlR.followField("data");
            rlR.followField("lookups");
            rlR.followField("objectToLookup");
            rlR.stopAtClass(clsName);
            actionProvider = rlR.search(lookup);
          }
        }

        if (actionProvider == null) {
          showMessage("Error: cannot find J2SEActionProvider");
          return;
        }

        // J2SEActionProvider.getTargetNames
        Method getTarget_m = actionProvider.getClass().getDeclaredMethod("getTargetNames", new Class[]{String.class, Lookup.class,
                        Properties.class, boolean.class});
        getTarget_m.setAccessible(true);

        Properties props = new Properties();
        String[] targets;
        // The regular provider's getTargetNames takes an extra boolean, passed as true; the
        // returned targets and properties are then handled as in the other branches.
        targets = (String[])getTarget_m
                        .invoke(actionProvider, new Object[]{command.replace('-', '.'), buildScriptLookup, props, true});
        if (targets != null) {
          if (targets.length == 0) targets = null;
          if (props.keySet().isEmpty()) props = null;
          ActionUtils.runTarget(p.getProjectDirectory().getFileObject(YJP_BUILD_XML_FILE), targets, props);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      return;
    }

    // Netbeans Module project:
    if (nb) {
      // project properties --> nbjdk.active / nbjdk.home
      try {
        // The JDK for a module project is named by nbjdk.active, or, when that is absent, located
        // by the folder in nbjdk.home; the platform may be null, which validateLaunchSettings
        // accepts.
        Map<String, String> props = ProjectHelper.getProjectProperties(p);
        String jdkName = props.get("nbjdk.active");
        JavaPlatform platform;
        if (jdkName != null) {
          platform = ProjectHelper.findPlatformByAntName(jdkName);
        } else {
          String jdkHome = props.get("nbjdk.home");
          platform = ProjectHelper.findPlatformByFolder(jdkHome);
        }
        // Settings are read fresh from the stored options on each launch and must pass validation
        // before an agent option is built.
        LaunchSettings settings = new LaunchSettings(AlveRoProfilerSettings2.getExternalizedOptions());
        if (!validateLaunchSettings(settings, platform)) {
          return;
        }
        AgentCommand agentOption =
                        new AgentCommand(settings, "", ProjectHelper.getProjectName(p), ProjectHelper.getCount());
        Properties antProps = new Properties();
        // The agent option is wrapped in -J and double quotes and passed as run.args; only the run
        // target of yjp-build.xml is executed.
        antProps.put("run.args", "-J\"" + agentOption.toAgentPath(AgentCommand.QuoteStyle.QUOTE_NOTHING) + "\"");
        ActionUtils.runTarget(p.getProjectDirectory().getFileObject(YJP_BUILD_XML_FILE), new String[]{"run"}, antProps);
      } catch (IOException ex) {
        throw new RuntimeException(ex);
      }
    }

    if (web) {
      try {
        Properties props = new Properties();
        // Each path that reaches runTarget sets target; branches that cannot choose one show a
        // message and return first.
        String target = null;
        // A whole-project run of a web project always uses the added server target.
        if (!runSingle) {
          target = YJP_PROFILE_J2EE_TARGET;
        } else {
          ActionProvider actionProvider = findWebActionProvider(p);
          if (actionProvider == null) {
            showMessage("Can't get WebActionProvider");
            return;
          }

          Class<?> actionProviderCls = actionProvider.getClass();
          if (isJsp) {
            try {
              // A JSP data object may declare a getURL method; when it does, its result becomes
              // client.urlPart directly.
              Method getUrlMethod = dataObject.getClass().getDeclaredMethod("getURL");

              getUrlMethod.setAccessible(true);
              String url = (String)getUrlMethod.invoke(dataObject);
              props.setProperty("client.urlPart", url);
              target = YJP_PROFILE_J2EE_TARGET;
            } catch (NoSuchMethodException accessEx) {
              // WebActionProvider.findJsps(Lookup)
              Method find_m = actionProviderCls.getDeclaredMethod("findJsps", new Class[]{Lookup.class});
              find_m.setAccessible(true);
              FileObject[] fileObjects = (FileObject[])find_m.invoke(actionProvider, new Object[]{buildScriptLookup});
              // When getURL is not declared, the provider's own JSP search is used, and only the
              // first file found is profiled.
              if (fileObjects == null || fileObjects.length == 0) {
                showMessage("No .jsp files specified");
                return;
              }
              
              // RequestParametersQuery.getFileAndParameters(FileObject)
              props.setProperty("client.urlPart", RequestParametersQuery.getFileAndParameters(fileObjects[0]));
              target = YJP_PROFILE_J2EE_TARGET;
            }
          } else if (isHtml) {
            // WebActionProvider.findHtml(Lookup)
            Method find_m = actionProviderCls.getDeclaredMethod("findHtml", new Class[]{Lookup.class});
            find_m.setAccessible(true);
            FileObject[] fileObjects = (FileObject[])find_m.invoke(actionProvider, new Object[]{buildScriptLookup});
            if (fileObjects == null || fileObjects.length == 0) {
              showMessage("No .html files specified");
              return;
            }
            
            // The URL part is the file's path relative to the web module's document base, with a
            // leading slash and spaces encoded. Example: document base web and file web/pages/my
            // page.html give /pages/my%20page.html.
            FileObject docBase = WebModule.getWebModule(fileObjects[0]).getDocumentBase();
            props.setProperty("client.urlPart", StringUtils
                            .replace('/' + FileUtil.getRelativePath(docBase, fileObjects[0]), " ", "%20"));
            target = YJP_PROFILE_J2EE_TARGET;
          } else if (isJava) {
            // findSources(Lookup) of the action provider's superclass
            Class<?> actionProviderSuperCls = actionProviderCls.getSuperclass();
            // These helpers are declared on the provider's superclass, so getDeclaredMethod must
            // be called on that class, not on the provider's own.
            Method find_m = actionProviderSuperCls.getDeclaredMethod("findSources", new Class[]{Lookup.class});
            find_m.setAccessible(true);
            FileObject[] fileObjects = (FileObject[])find_m.invoke(actionProvider, new Object[]{buildScriptLookup});
            boolean isTest = false;
            // When no main source matches, the file is looked for among test sources, and finding
            // one switches the launch to test-single.
            if (fileObjects == null || fileObjects.length == 0) {
              // findTestSources(Lookup, boolean) of the superclass
              find_m = actionProviderSuperCls.getDeclaredMethod("findTestSources", new Class[]{Lookup.class, boolean.class});
              find_m.setAccessible(true);
              fileObjects = (FileObject[])find_m.invoke(actionProvider, new Object[]{buildScriptLookup, false});
              if (fileObjects == null || fileObjects.length == 0) {
                showMessage("Not .java file specified");
                return;
              }
              isTest = true;
            } else {
              // CommonProjectUtils.hasMainMethod(FileObject)
              Class<?> proUtilsCls =
                              actionProviderSuperCls.getClassLoader()
                                              .loadClass("org.netbeans.modules.java.api.common.util.CommonProjectUtils");
              // hasMainMethod is static, so it is invoked with a null receiver; a main source file
              // without main is refused.
              Method mainTest = proUtilsCls.getDeclaredMethod("hasMainMethod", new Class[]{FileObject.class});
              mainTest.setAccessible(true);
              if (!((Boolean)mainTest.invoke(null, new Object[]{fileObjects[0]}))) {
                showMessage("Selected .java file has no \"main\" method");
                return;
              }
            }

            // "project" field of the superclass
            Field project_fld = actionProviderSuperCls.getDeclaredField("project");
            project_fld.setAccessible(true);
            // The superclass keeps the project in a private field; its source-root getters are
            // then reached by reflection on that object.
            Object project = project_fld.get(actionProvider);

            // getRoot(FileObject[], FileObject) of the action provider
            Method getRoot_m = actionProviderCls.getDeclaredMethod("getRoot", new Class[]{FileObject[].class, FileObject.class});
            getRoot_m.setAccessible(true);

            // project's getSourceRoots / getTestSourceRoots
            Method getSources_m = project.getClass().getDeclaredMethod(isTest ? "getTestSourceRoots" : "getSourceRoots");
            getSources_m.setAccessible(true);

            // getRoots() of the returned source roots
            Method getRoots_m = getSources_m.invoke(project).getClass().getDeclaredMethod("getRoots");
            getRoots_m.setAccessible(true);
            // The source-roots getter is invoked twice, once to find getRoots on the result's
            // class and once to call it; the array returned is what getRoot searches for the root
            // that holds the file.
            Object srcRoots = getRoots_m.invoke(getSources_m.invoke(project));

            FileObject srcRoot = (FileObject)getRoot_m.invoke(actionProvider, new Object[]{srcRoots, fileObjects[0]});
            // Example: root src and file src/com/foo/Main.java give com/foo/Main.java, which
            // setRunTargetProperties turns into run.class com.foo.Main.
            String path = FileUtil.getRelativePath(srcRoot, fileObjects[0]);
            setRunTargetProperties(props, path, isTest);
            target = isTest ? "test-single" : "run-main";
          } else {
            showMessage("Profiling not supported");
            return;
          }
        }
        // The server's profile-mode start asks PatchedProfiler for the agent argument until the target has run.
        boolean j2eeTarget = YJP_PROFILE_J2EE_TARGET.equals(target);
        // A server target is refused unless MavenRunner reports the Lookup patch in place, and in
        // that case nothing is launched.
        if (j2eeTarget && !MavenRunner.isLookupPatched()) {
          showMessage("Patching Lookup for Java EE failed");
          return;
        }
        ExecutorTask task = ActionUtils.runTarget(p.getProjectDirectory().getFileObject(YJP_BUILD_XML_FILE), new String[]{target}, props);
        // The listener fires when the Ant task finishes and sets the shared static
        // PatchedProfiler.enabled to true; run-main and test-single launches leave it untouched.
        if (j2eeTarget) task.addTaskListener(t -> PatchedProfiler.enabled = true);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Shows the message in a dialog with a single OK button via DialogDisplayer; every refusal in
   * this class is reported through here.
   */
  public static void showMessage(String message) { DialogDisplayer.getDefault().notify(new NotifyDescriptor(message, "AlveRo Java Profiler 2025.9-b191 Plugin", -1, 0, new Object[]{NotifyDescriptor.OK_OPTION}, null)); }

  /**
   * Example: com\foo\MainTest.java with isTest true gives javac.includes and test.includes
   * com/foo/MainTest.java and test.class com.foo.MainTest; with isTest false, run.class is set
   * instead of the two test properties.
   */
  private static void setRunTargetProperties(Properties props, String path, boolean isTest) {
    // Backslashes are normalized first, so relative paths from any file system give the same
    // properties.
    path = path.replace('\\', '/');
    String cls = path;
    props.setProperty("javac.includes", cls);

    // Only a .java suffix is stripped; any other name is used whole for the class.
    if (cls.endsWith(".java")) cls = cls.substring(0, path.length() - ".java".length()); // file -> class
    if (isTest) {
      props.setProperty("test.includes", path);
      cls = cls.replace('/', '.');
      props.setProperty("test.class", cls);
    } else {
      cls = cls.replace('/', '.');
      props.setProperty("run.class", cls);
    }
  }

  @SneakyThrows
  private static void patchBuildScripts(Project p, boolean web) {
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    FileObject dir = p.getProjectDirectory();
    // build.xml is parsed anew on each call, so earlier generated files are overwritten rather
    // than edited further.
    Document doc = builder.parse(dir.getFileObject(BUILD_XML_FILE).getInputStream());

    NodeList nl = doc.getElementsByTagName("import");
    for (int i = 0; i < nl.getLength(); i++) {
      Element imp = (Element)nl.item(i);
      // Only an import whose file attribute is exactly nbproject/build-impl.xml is rewritten; in
      // web mode it is left pointing at the original.
      if (BUILD_IMPL_XML_FILE.equals(XmlUtil.getOptionalString(imp, "file"))) {
        // build.xml should refer to yjp-build-impl.xml instead of build-impl.xml
        if (!web) imp.getAttributeNode("file").setValue(YJP_BUILD_IMPL_XML_FILE);
      }
    }

    if (web) {
      // add the yjp-profile-j2ee target:
      Element e0 = doc.createElement("target");
      // The target added here has no depends attribute; it is run only by name from profile.
      e0.setAttribute("name", YJP_PROFILE_J2EE_TARGET);
      e0.setAttribute("description", "Profile Java server");
      // NetBeans' j2eeserver Ant task: starts the project's server in profile mode, with the settings
      // that the Profiler in the default lookup (PatchedProfiler, see profile) gives for it.
      Element startServer = (Element)e0.appendChild(doc.createElement("nbstartserver"));
      startServer.setAttribute("profilemode", "true");
      Element antCall = doc.createElement("antcall");
      // After the server is started, the project's normal run target is called, and then a delete
      // task for yjp-build.xml follows.
      antCall.setAttribute("target", "run");
      e0.appendChild(antCall);
      e0.appendChild(createDeleteElement(doc, YJP_BUILD_XML_FILE));

      // The target is appended to the single project element; a build.xml with another count of
      // project elements is reported, and then no file is written.
      NodeList nlp = doc.getElementsByTagName("project");
      if (nlp.getLength() != 1) {
        showMessage("Invalid build.xml file");
        return;
      }
      nlp.item(0).appendChild(e0);
    }

    // store yjp-build.xml
    writeDocumentToProject(doc, YJP_BUILD_XML_FILE, p);
    // Web targets profile the server through nbstartserver, so build-impl.xml needs no agent
    // option.
    if (web) return;

    // modify build-impl.xml:
    Document build_impl = builder.parse(dir.getFileObject(BUILD_IMPL_XML_FILE).getInputStream());
    // Targets are collected before the platform check but edited only on the DOM route below.
    NodeList impl = build_impl.getElementsByTagName("target");

    // get jdk settings of the project:
    JavaPlatform platform;
    // The Ant property platform.active names the project's JDK; the resulting platform may be
    // null, and validation then detects with no Java home.
    Map<String, String> props = ProjectHelper.getProjectProperties(p);
    String jdkName = props.get("platform.active");
    platform = ProjectHelper.findPlatformByAntName(jdkName);

    // If validation fails, yjp-build.xml, already written, still imports a yjp-build-impl.xml that
    // this call does not produce.
    LaunchSettings settings = new LaunchSettings(AlveRoProfilerSettings2.getExternalizedOptions());
    // On failure no yjp-build-impl.xml is written, though yjp-build.xml already imports it, so the
    // launch is cancelled.
    if (!validateLaunchSettings(settings, platform)) {
      throw new CancellationException();
    }
    
    // The agent option is built once and inserted verbatim into each patched JVM argument below.
    AgentCommand agentOption = new AgentCommand(settings, "", ProjectHelper.getProjectName(p), ProjectHelper.getCount());
    String append = agentOption.toAgentPath(AgentCommand.QuoteStyle.QUOTE_NOTHING);

    // Apache NetBeans builds are patched as text, other builds through the DOM; the property
    // defaults to empty when unset, which takes the DOM route.
    String nbVersion = System.getProperty("netbeans.productversion", "");
    PluginLog.log("NetBeans product: " + nbVersion);
    // Apache-licensed version:
    if (nbVersion.contains("Apache NetBeans")) {
      // update nbproject/build-impl.xml

      // first, add the agent option
      String buildImplXml = dir.getFileObject(BUILD_IMPL_XML_FILE).asText(StringUtils.UTF8_CHARSET.name());

      // The marker text is followed by a new jvmarg whose value is the agent option, keeping the
      // project's own run.jvmargs in place.
      final String marker = "<jvmarg line=\"${run.jvmargs}\"/>";
      buildImplXml = StringUtils.replace(buildImplXml, marker, marker + " <jvmarg value=\"" + append + "\"/>");

      // and clean-up at the end
      String deleteTasks = deleteElementXml(YJP_BUILD_XML_FILE) + " " + deleteElementXml(YJP_BUILD_IMPL_XML_FILE);
      // Delete tasks for both generated files are placed after the closing java and junit tags, so
      // the copies are removed after those tasks.
      buildImplXml = StringUtils.replace(buildImplXml, "</java>", "</java> " + deleteTasks);
      buildImplXml = StringUtils.replace(buildImplXml, "</junit>", "</junit> " + deleteTasks);
      writeTextToProject(buildImplXml, YJP_BUILD_IMPL_XML_FILE, p);
    } else {
      // Netbeans-licensed version:
      // update nbproject/build-impl.xml
      for (int i = 0; i < impl.getLength(); i++) {
        Element target_elm = (Element)impl.item(i);

        // Targets are chosen by name; any target not listed here is left as it is.
        String targetId = XmlUtil.getOptionalString(target_elm, "name");
        switch (targetId) {
        // In the java macro targets only the first jvmarg with a line attribute gets the agent
        // option prepended, then the loop stops so it is added once.
        case "-init-macrodef-java":
        case "-init-run-macros":
          // configure options of "java" task:
          NodeList nl3 = target_elm.getElementsByTagName("jvmarg");
          for (int k = 0; k < nl3.getLength(); k++) {
            Element farg = (Element)nl3.item(k);
            Attr line = farg.getAttributeNode("line");
            if (line != null) {
              line.setValue(append + " " + line.getValue());
              break;
            }
          }

          // The delete tasks go at the end of the first sequential element, so they come after the
          // macro's java call.
          appendDeleteTasks((Element)target_elm.getElementsByTagName("sequential").item(0), build_impl);
          break;

        case "-init-macrodef-junit":
        case "-init-macrodef-junit-single":
        case "-init-macrodef-junit-batch":
          // configure options of "junit" task:
          Element junitTask = (Element)target_elm.getElementsByTagName("junit").item(0);
          // A target without a junit element is skipped; otherwise a new jvmarg line with the
          // agent option is appended to the task.
          if (junitTask == null) break;
          Element farg = (Element)junitTask.appendChild(build_impl.createElement("jvmarg"));
          farg.setAttribute("line", append);

          appendDeleteTasks((Element)target_elm.getElementsByTagName("sequential").item(0), build_impl);
          break;

        case "-init-macrodef-testng":
          // configure options of "testng" task:
          Element testngTask = (Element)target_elm.getElementsByTagName("testng").item(0);
          // Same as the junit case: a target with no testng element is skipped, otherwise the
          // agent option is appended as a jvmarg line.
          if (testngTask == null) break;
          Element testngArg = (Element)testngTask.appendChild(build_impl.createElement("jvmarg"));
          testngArg.setAttribute("line", append);

          appendDeleteTasks((Element)target_elm.getElementsByTagName("sequential").item(0), build_impl);
          break;
        }
      }
      // The DOM route writes the whole modified document, while the text route above writes its
      // edited string.
      writeDocumentToProject(build_impl, YJP_BUILD_IMPL_XML_FILE, p);
    }
  }

  /**
   * seq_elm must be non-null; both delete tasks are appended at its end, after any existing
   * children.
   */
  private static void appendDeleteTasks(Element seq_elm, Document build_impl) {
    // clean-up yjp-build.xml:
    seq_elm.appendChild(createDeleteElement(build_impl, YJP_BUILD_XML_FILE));

    // clean-up yjp-build-impl.xml if it has been created as a patched copy of build-impl.xml
    seq_elm.appendChild(createDeleteElement(build_impl, YJP_BUILD_IMPL_XML_FILE));
  }

  /**
   * Builds an Ant delete task for fileName that runs quietly and asks for deletion on exit.
   */
  private static Element createDeleteElement(Document build_impl, String fileName) {
    Element delete = build_impl.createElement("delete");
    delete.setAttribute("file", fileName);
    delete.setAttribute("quiet", "true");
    delete.setAttribute("verbose", "false");
    delete.setAttribute("deleteonexit", "true");
    return delete;
  }

  /**
   * Text form of the same delete task, for the string-edited build-impl.xml; StringUtils.quote
   * supplies the quoted attribute values.
   */
  private static String deleteElementXml(String fileName) {
    return "<delete file=" + StringUtils.quote(fileName) +
                    " quiet=" + StringUtils.quote("true") +
                    " verbose=" + StringUtils.quote("false") +
                    " deleteonexit=" + StringUtils.quote("true") + "/>";
  }

  @SneakyThrows
  private static void writeDocumentToProject(Document document, String relativePath, Project p) {
    FileObject fileObject = p.getProjectDirectory().getFileObject(relativePath);
    if (fileObject == null) {
      fileObject = FileUtil.createData(p.getProjectDirectory(), relativePath);
    }

    FileLock lock = fileObject.lock();
    try {
      OutputStream outStream = fileObject.getOutputStream(lock);
      try {
        serializeDocument(document, new BufferedOutputStream(outStream));
      } finally {
        outStream.close();
      }
    } finally {
      lock.releaseLock();
    }
  }

  @SneakyThrows
  private static void writeTextToProject(String text, String relativePath, Project p) {
    FileObject fileObject = p.getProjectDirectory().getFileObject(relativePath);
    if (fileObject == null) {
      fileObject = FileUtil.createData(p.getProjectDirectory(), relativePath);
    }

    FileLock lock = fileObject.lock();
    try {
      OutputStream outStream = null;
      try {
        outStream = new BufferedOutputStream(fileObject.getOutputStream(lock));
        outStream.write(text.getBytes(StringUtils.UTF8_CHARSET));
      } finally {
        if (outStream != null) outStream.close();
      }
    } finally {
      lock.releaseLock();
    }
  }

  /**
   * Serializes the DOM through an identity Transformer with indentation on; a TransformerException
   * is caught here, so callers get no error from this step.
   */
  private static void serializeDocument(Document build_impl, OutputStream os) {
    try {
      DOMSource domSource = new DOMSource(build_impl);
      StreamResult result = new StreamResult(os);
      TransformerFactory factory = TransformerFactory.newInstance();
      Transformer transformer = factory.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(domSource, result);
    } catch (TransformerException ignore) {
    }
  }

  @Nullable
  private static ActionProvider findWebActionProvider(@NotNull Project p) {
    String webActionProviderClsName = "org.netbeans.modules.web.project.WebActionProvider";
    ActionProvider ap = p.getLookup().lookup(ActionProvider.class);
    if (webActionProviderClsName.equals(ap.getClass().getName())) return ap;
    // else ap delegates to webActionProvider, and should have lkpResult field
    try {
      Field lkpResult = ap.getClass().getDeclaredField("lkpResult");
      lkpResult.setAccessible(true);
      @SuppressWarnings({"unchecked"}) Collection<? extends ActionProvider> providers = ((Lookup.Result<ActionProvider>)lkpResult.get(ap)).allInstances();
      for (ActionProvider actionProvider : providers) {
        if (webActionProviderClsName.equals(actionProvider.getClass().getName())) return actionProvider;
      }
    } catch (Throwable t) {
      // OK, fallback:
    }
    return null;
  }

  /**
   * Passes the platform's install path, or null with no platform, to ArchitectureDetector, which
   * may set settings.forcedArchitecture. If the architecture is still unknown afterwards, a dialog
   * explains how to set it and false stops the launch.
   */
  public static boolean validateLaunchSettings(@NotNull LaunchSettings settings, @Nullable JavaPlatform javaPlatform) {
    PluginLog.log("javaPlatform = " + javaPlatform);
    String javaHome = null;
    if (javaPlatform != null) {
      javaHome = ProjectHelper.getInstallPath(javaPlatform);
      PluginLog.log("javaHome = " + javaHome);
    }
    ArchitectureDetector.applyDetectedArchitecture(settings, javaHome);
    if (settings.forcedArchitecture.isUnknown()) {
      showMessage("Cannot launch: failed to detect JVM architecture\n" +
                  "in order to supply appropriate profiler agent version.\n\n" +
                  "To solve the problem, explicitly set the JVM architecture\n" +
                  "in the AlveRo plugin configuration settings.");
      return false;
    }
    return true;
  }

}
