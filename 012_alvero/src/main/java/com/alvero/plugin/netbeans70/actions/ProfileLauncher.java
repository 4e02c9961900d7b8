/*
 * Prepares and starts a profiled run of a NetBeans project through Ant, choosing a strategy from
 * the project's class name. `profile` first calls `patchBuildFiles`, which copies `build.xml` to
 * `yjp-build.xml` and, for non-web launches, writes `yjp-build-impl.xml` with the profiler agent
 * arguments injected into the JVM launch macros. It then obtains Ant target names and properties,
 * mostly by calling non-public methods of the project's own action provider through reflection,
 * and runs them against `yjp-build.xml`. Delete tasks inserted into the generated scripts remove
 * both generated files once the run finishes. `isLaunchConfigValid` gates both the patching and
 * the module launch: if the JVM bitness can't be resolved, no agent arguments are produced.
 */
package com.alvero.plugin.netbeans70.actions;

import com.alvero.plugin.netbeans70.settings.AlveRoProfilerSettings2;

import com.alvero.util.Assertions;
import com.alvero.util.LookupFinder;
import com.alvero.util.StringUtils;
import com.alvero.util.XmlUtil;
import com.alvero.launcher.AgentArgs;
import com.alvero.launcher.AgentInfo;
import com.alvero.launcher.BitnessDetector;
import com.alvero.launcher.Logger;
import com.alvero.launcher.ProfilerOptions;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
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

public final class ProfileLauncher {
	/**
	 * Project-relative paths of the original Ant scripts that are read, and of the generated
	 * copies that are written beside them and then run.
	 */
	private static final String BUILD_XML_NAME = "build.xml";
	private static final String BUILD_IMPL_XML_NAME = "nbproject/build-impl.xml";
	private static final String YJP_BUILD_XML_NAME = "yjp-build.xml";
	private static final String YJP_BUILD_IMPL_XML_NAME = "nbproject/yjp-build-impl.xml";
	/**
	 * Name of the target appended to `yjp-build.xml` for server-style web launches; it is also the
	 * target run for whole web projects and for single JSP or HTML files.
	 */
	private static final String PROFILE_J2EE_TARGET = "yjp-profile-j2ee";

	/**
	 * Entry point for the profile action. `command` is the NetBeans action name, where
	 * "run-single" means profiling one file taken from `dataObject` and `context`. Project kinds
	 * are told apart only by the suffix or full name of the project class. Maven projects are
	 * handed to a separate profiler before any build file is patched. Reflection failures in the
	 * launch branches are rethrown unchecked, while user-facing problems end in an error dialog
	 * and a plain return.
	 */
	public static void profile(final Project project, final String command, final Lookup context, final DataObject dataObject) {
		if (project == null)
			throw new IllegalArgumentException("Parameter 1 must not be null");
		final String projClassName = project.getClass().getName();
		if (projClassName.endsWith("FreeformProject")) {
			final String message = "'Profile' action does not support free form projects, because the necessary information "
					+ "cannot be retrieved automatically from Ant scripts with arbitrary structure.\n\n"
					+ "To profile, please manually edit project's Ant script, patching the command line that launches the application.\n\n"
					+ "Please read more in the AlveRo Java Profiler Help, section \"Enabling profiling manually\".";
			showMessage(message);
			return;
		}
		// A non-null result means the agent cannot be launched at all, so the text is shown as-is
		// and nothing is patched or run.
		final String errorMessage = AgentInfo.checkLaunchError();
		if (errorMessage != null) {
			showMessage(errorMessage);
			return;
		}

		final Lookup lookup = project.getLookup();

		if (projClassName.endsWith("NbMavenProjectImpl")) {
			com.alvero.plugin.netbeans70.maven.MavenProfiler
					.profile(project, dataObject != null ? dataObject.getPrimaryFile() : null);
			return;
		}

		final boolean isJ2SE = projClassName.endsWith("J2SEProject");
		final boolean isJ2EEApp = "org.netbeans.modules.j2ee.clientproject.AppClientProject".equals(projClassName);
		final boolean isWeb = projClassName.endsWith("WebProject") || projClassName.endsWith("EarProject")
				|| projClassName.endsWith("EjbJarProject");
		final boolean isNetBeansModule = projClassName.endsWith("NbModuleProject") || projClassName.endsWith("SuiteProject");
		boolean isHTML = false;
		boolean isJSP = false;
		boolean isJava = false;

		// Any class matching none of the four families is rejected here, so the branches below can
		// assume exactly one of them applies.
		if (!isWeb && !isJ2SE && !isNetBeansModule && !isJ2EEApp) {
			showMessage("This project type is not supported: " + projClassName);
			return;
		}

		final boolean profileSingle = "run-single".equals(command);

		// The file kind is only inspected for single-file runs; for whole-project runs all three
		// flags stay false.
		if (profileSingle) {
			final String dobjClass = dataObject != null ? dataObject.getClass().getName() : "";
			isHTML = dobjClass.endsWith("HtmlDataObject");
			isJSP = dobjClass.endsWith("JspDataObject");
			isJava = dobjClass.endsWith("JavaDataObject") || dobjClass.endsWith("FormDataObject");
		}

		try {
			// Only web-style launches skip the `build-impl` patch. A single JSP or HTML file
			// counts as web, while a single Java file in a web project still gets its JVM macros
			// patched. For a whole project, the project kind decides.
			patchBuildFiles(project, profileSingle ? isJSP || isHTML : isWeb);
		} catch (CancellationException e) {
			// the user has already been told why the launch cannot proceed
			return;
		} catch (Exception e) {
			Logger.error(e);
			showMessage("Error creating build files for profiling:\n" + e.getMessage());
			return;
		}

		if (isJ2EEApp) {
			try {
				final Class providerClass = Class.forName("org.netbeans.modules.j2ee.clientproject.AppClientActionProvider",
						false, project.getClass().getClassLoader());
				final Object provider = lookup.lookup(providerClass);
				if (provider == null) {
					showMessage("Error: cannot find org.netbeans.modules.j2ee.clientproject.AppClientActionProvider");
					return;
				}
				final Method getTargetNamesMethod = provider.getClass().getMethod("getTargetNames", String.class, Lookup.class,
						Properties.class);
				getTargetNamesMethod.setAccessible(true);
				final Properties p = new Properties();
				// The provider expects dotted action names, so for example "run-single" is passed
				// as "run.single". The provider fills `p` with the Ant properties for that action.
				String[] targetNames = (String[]) getTargetNamesMethod.invoke(provider, command.replace('-', '.'), context, p);
				// A null array means the provider produced no targets, and nothing is run. An
				// empty array or empty property set is turned into null before calling
				// `runTarget`.
				if (targetNames != null) {
					targetNames = targetNames.length == 0 ? null : targetNames;
					final Properties realP = p.keySet().isEmpty() ? null : p;
					ActionUtils.runTarget(project.getProjectDirectory().getFileObject(YJP_BUILD_XML_NAME), targetNames, realP);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else if (isJ2SE) {
			try {
				if ("org.netbeans.modules.scala.project.J2SEProject".equals(projClassName)) {
					final Class providerClass = Class.forName("org.netbeans.modules.scala.project.J2SEActionProvider", false,
							project.getClass().getClassLoader());
					final Object provider = lookup.lookup(providerClass);
					if (provider == null) {
						showMessage("Error: cannot find org.netbeans.modules.scala.project.J2SEActionProvider");
						return;
					}
					// Unlike the app-client lookup above, this uses `getDeclaredMethod`, so the
					// method must be declared directly on the provider class, not inherited.
					final Method getTargetNamesMethod = provider.getClass().getDeclaredMethod("getTargetNames", String.class,
							Lookup.class, Properties.class);
					getTargetNamesMethod.setAccessible(true);
					final Properties p = new Properties();
					String[] targetNames = (String[]) getTargetNamesMethod.invoke(provider, command.replace('-', '.'), context, p);
					if (targetNames != null) {
						targetNames = targetNames.length == 0 ? null : targetNames;
						final Properties realP = p.keySet().isEmpty() ? null : p;
						ActionUtils
								.runTarget(project.getProjectDirectory().getFileObject(YJP_BUILD_XML_NAME), targetNames, realP);
					}
				} else {
					Class providerClass;
					Object provider;
					try {
						providerClass = Class.forName("org.netbeans.modules.java.j2seproject.J2SEActionProvider", false,
								project.getClass().getClassLoader());
						provider = lookup.lookup(providerClass);
					} catch (ClassNotFoundException e) {
						provider = null;
					}
					if (provider == null) {
						// Fall back to locating the provider through the internal fields of the project lookup.
						LookupFinder finder = new LookupFinder();
						finder.addField("baseLookup");
						finder.addField("allItems");
						finder.addField("elementData");
						finder.step();
						finder.addField("obj");
						finder.setClassName("org.netbeans.modules.java.j2seproject.J2SEActionProvider");
						provider = finder.resolve(lookup);
						if (provider == null) {
							finder = new LookupFinder();
							finder.addField("currentLookups");
							finder.addField("elementData");
							finder.step();
							finder.addField("data");
							finder.addField("lookups");
							finder.addField("objectToLookup");
							finder.setClassName("org.netbeans.modules.java.j2seproject.J2SEActionProvider");
							provider = finder.resolve(lookup);
						}
					}
					if (provider == null) {
						showMessage("Error: cannot find J2SEActionProvider");
						return;
					}
					// This overload takes an extra boolean, which is passed as true. The result
					// handling matches the other branches.
					final Method getTargetNamesMethod = provider.getClass().getDeclaredMethod("getTargetNames", String.class,
							Lookup.class, Properties.class, boolean.class);
					getTargetNamesMethod.setAccessible(true);
					final Properties p = new Properties();
					String[] targetNames = (String[]) getTargetNamesMethod.invoke(provider, command.replace('-', '.'), context, p,
							true);
					if (targetNames != null) {
						targetNames = targetNames.length == 0 ? null : targetNames;
						final Properties realP = p.keySet().isEmpty() ? null : p;
						ActionUtils
								.runTarget(project.getProjectDirectory().getFileObject(YJP_BUILD_XML_NAME), targetNames, realP);
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else if (isNetBeansModule) {
			try {
				final Map map = ProjectHelper.getProjectProperties(project);
				final JavaPlatform javaPlatform;
				// An explicitly named platform is preferred. Otherwise the platform is looked up
				// by its home directory.
				final String activePlatformName = (String) map.get("nbjdk.active");
				if (activePlatformName != null)
					javaPlatform = ProjectHelper.findPlatform(activePlatformName);
				else {
					final String nbjdkHome = (String) map.get("nbjdk.home");
					javaPlatform = ProjectHelper.findPlatformByHome(nbjdkHome);
				}

				final ProfilerOptions options = new ProfilerOptions(AlveRoProfilerSettings2.getExternalizedOptions());
				// The ambiguous-bitness dialog has already been shown inside the check, so this
				// branch just stops.
				if (!isLaunchConfigValid(options, javaPlatform))
					return;

				final Properties p = new Properties();
				final String args = AgentArgs.buildForSession(options, ProjectHelper.getProjectPath(project),
						AgentArgs.QuoteMode.QUOTE_NOTHING);
				// Module runs pass JVM options through `run.args` with a `-J` prefix. For example,
				// agent arguments `X` become `-J"X"`, which is why the arguments are built with no
				// quoting of their own.
				p.put("run.args", "-J\"" + args + "\"");
				ActionUtils.runTarget(project.getProjectDirectory().getFileObject(YJP_BUILD_XML_NAME), new String[] { "run" },
						p);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		} else if (isWeb) {
			try {
				final Properties p = new Properties();
				final String targetName;
				// A whole web project runs the server profiling target added to `yjp-build.xml`.
				// Single files need a URL part or a main class resolved first.
				if (!profileSingle)
					targetName = PROFILE_J2EE_TARGET;
				else {
					final ActionProvider provider = findWebActionProvider(project);
					if (provider == null) {
						showMessage("Can't get WebActionProvider");
						return;
					}
					final Class providerClass = provider.getClass();
					if (isJSP) {
						try {
							if (dataObject == null)
								Assertions.fail();
							// The data object's own `getURL`, when it exists, supplies the request
							// path. If it is absent, `NoSuchMethodException` switches to the
							// provider's JSP search, and only the first JSP found is used.
							final Method getURLMethod = dataObject.getClass().getDeclaredMethod("getURL");
							getURLMethod.setAccessible(true);
							final String url = (String) getURLMethod.invoke(dataObject);
							p.setProperty("client.urlPart", url);
						} catch (NoSuchMethodException e) {
							final Method findJspsMethod = providerClass.getDeclaredMethod("findJsps", Lookup.class);
							findJspsMethod.setAccessible(true);
							final FileObject[] jspFiles = (FileObject[]) findJspsMethod.invoke(provider, context);
							if (jspFiles == null || jspFiles.length == 0) {
								showMessage("No .jsp files specified");
								return;
							}
							p.setProperty("client.urlPart", RequestParametersQuery.getFileAndParameters(jspFiles[0]));
						}
						targetName = PROFILE_J2EE_TARGET;
					} else if (isHTML) {
						final Method findHtmlMethod = providerClass.getDeclaredMethod("findHtml", Lookup.class);
						findHtmlMethod.setAccessible(true);
						final FileObject[] files = (FileObject[]) findHtmlMethod.invoke(provider, context);
						if (files == null || files.length == 0) {
							showMessage("No .html files specified");
							return;
						}
						// The URL part is the file's path relative to the web module's document
						// base, with a leading slash and spaces encoded. For example, `pages/my
						// page.html` becomes `/pages/my%20page.html`.
						final String fileName = "/"
								+ FileUtil.getRelativePath(WebModule.getWebModule(files[0]).getDocumentBase(), files[0]);
						final String quotedUrl = StringUtils.replace(fileName, " ", "%20");
						p.setProperty("client.urlPart", quotedUrl);
						targetName = PROFILE_J2EE_TARGET;
					} else if (isJava) {
						// `findSources`, `findTestSources` and the `project` field are declared on
						// the provider's superclass, while `getRoot` is declared on the provider
						// class itself.
						final Class superclass = providerClass.getSuperclass();
						final Method findSourcesMethod = superclass.getDeclaredMethod("findSources", Lookup.class);
						findSourcesMethod.setAccessible(true);
						FileObject[] sources = (FileObject[]) findSourcesMethod.invoke(provider, context);
						boolean isTest = false;
						// If the selection has no regular sources, it is retried as test sources,
						// which switches the target to `test-single` and skips the main-method
						// check.
						if (sources == null || sources.length == 0) {
							final Method findTestSourcesMethod = superclass.getDeclaredMethod("findTestSources", Lookup.class,
									boolean.class);
							findTestSourcesMethod.setAccessible(true);
							sources = (FileObject[]) findTestSourcesMethod.invoke(provider, context, false);
							if (sources == null || sources.length == 0) {
								showMessage("Not .java file specified");
								return;
							}
							isTest = true;
						} else {
							final Method hasMainMethod = superclass.getClassLoader()
									.loadClass("org.netbeans.modules.java.api.common.util.CommonProjectUtils")
									.getDeclaredMethod("hasMainMethod", FileObject.class);
							hasMainMethod.setAccessible(true);
							final boolean hasMain = (Boolean) hasMainMethod.invoke(null, sources[0]);
							if (!hasMain) {
								showMessage("Selected .java file has no \"main\" method");
								return;
							}
						}
						final Field projectField = superclass.getDeclaredField("project");
						projectField.setAccessible(true);
						final Object projectImpl = projectField.get(provider);
						final Method getRootMethod = providerClass.getDeclaredMethod("getRoot", FileObject[].class,
								FileObject.class);
						getRootMethod.setAccessible(true);
						// Test files are resolved against the test source roots, so the relative
						// path and hence the class name match the right root.
						final Method getSourceRootsMethod = projectImpl.getClass().getDeclaredMethod(
								isTest ? "getTestSourceRoots" : "getSourceRoots");
						getSourceRootsMethod.setAccessible(true);
						final Method getRootsMethod = getSourceRootsMethod.invoke(projectImpl).getClass().getDeclaredMethod("getRoots");
						getRootsMethod.setAccessible(true);
						final FileObject srcRoot = (FileObject) getRootMethod.invoke(provider,
								getRootsMethod.invoke(getSourceRootsMethod.invoke(projectImpl)), sources[0]);
						final String path = FileUtil.getRelativePath(srcRoot, sources[0]);
						setTargetClass(p, path, isTest);

						targetName = isTest ? "test-single" : "run-main";
					} else {
						showMessage("Profiling not supported");
						return;
					}
				}
				ActionUtils.runTarget(project.getProjectDirectory().getFileObject(YJP_BUILD_XML_NAME),
						new String[] { targetName }, p);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void showMessage(final String message) {
		final NotifyDescriptor nd = new NotifyDescriptor(message, "AlveRo Java Profiler 2018.04-b88 Plugin",
				NotifyDescriptor.DEFAULT_OPTION, NotifyDescriptor.ERROR_MESSAGE,
				new Object[] { NotifyDescriptor.OK_OPTION }, null);
		DialogDisplayer.getDefault().notify(nd);
	}

	/**
	 * Converts a source path into the Ant properties for compiling and running one class. For
	 * example, `com\app\Main.java` gives `javac.includes` `com/app/Main.java` and `run.class`
	 * `com.app.Main`. Trimming with `path.length()` matches `includes`, because a char replace
	 * keeps the length. Test runs set `test.includes` and `test.class` instead of `run.class`.
	 */
	private static void setTargetClass(final Properties p, final String path, final boolean isTest) {
		final String includes = path.replace('\\', '/');
		p.setProperty("javac.includes", includes);
		final String name = includes.endsWith(".java") ? includes.substring(0, path.length() - 5) : includes;
		if (isTest) {
			p.setProperty("test.includes", includes);
			p.setProperty("test.class", name.replace('/', '.'));
		} else
			p.setProperty("run.class", name.replace('/', '.'));
	}

	/**
	 * The `isWeb` flag here means "web-style launch" as decided by the caller, not the project
	 * kind. It is read twice: to keep the original `build-impl` import and add the server target,
	 * and to stop after `yjp-build.xml` is written.
	 */
	private static void patchBuildFiles(final Project project, final boolean isWeb) throws Exception {
		final DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

		final FileObject rootFolder = project.getProjectDirectory();

		FileObject file = rootFolder.getFileObject(BUILD_XML_NAME);
		// Both scripts are assumed to exist in the project folder. `getFileObject` returns null
		// for a missing file, and the stream call would then fail with an exception that the
		// caller reports.
		Document doc = db.parse(file.getInputStream());

		// patch <import> elements

		final NodeList importNodes = doc.getElementsByTagName("import");
		for (int i = 0, n = importNodes.getLength(); i < n; i++) {
			final Element import_ = (Element) importNodes.item(i);
			// Redirecting the import makes `yjp-build.xml` pull in the patched
			// `yjp-build-impl.xml` instead of the original. Web launches keep the original import,
			// since no `yjp-build-impl.xml` is produced for them.
			if (BUILD_IMPL_XML_NAME.equals(XmlUtil.getAttribute(import_, "file"))) {
				if (isWeb)
					continue;
				final Attr attr = import_.getAttributeNode("file");
				attr.setValue(YJP_BUILD_IMPL_XML_NAME);
			}
		}

		if (isWeb) {
			// create <target> elements

			final Element profileServer = doc.createElement("target");
			profileServer.setAttribute("name", PROFILE_J2EE_TARGET);
			profileServer.setAttribute("description", "Profile Java EE server");
			{
				{
					final Element ps = doc.createElement("profileserver");
					profileServer.appendChild(ps);
				}
				{
					final Element call = doc.createElement("antcall");
					call.setAttribute("target", "run");
					profileServer.appendChild(call);
				}
				{
					final Element delete = createDeleteElement(doc, YJP_BUILD_XML_NAME);
					profileServer.appendChild(delete);
				}
			}

			final NodeList nodeList = doc.getElementsByTagName("project");
			// The new target must go under the single root `project` element. With any other
			// count, the dialog is shown and this method returns without saving `yjp-build.xml`.
			if (nodeList.getLength() != 1) {
				showMessage("Invalid build.xml file");
				return;
			}
			final Element root = (Element) nodeList.item(0);
			root.appendChild(profileServer);
		}

		saveXmlFile(doc, YJP_BUILD_XML_NAME, project);

		if (isWeb)
			return;

		file = rootFolder.getFileObject(BUILD_IMPL_XML_NAME);
		doc = db.parse(file.getInputStream());

		final NodeList nodes = doc.getElementsByTagName("target");

		final JavaPlatform javaPlatform;
		{
			final Map map = ProjectHelper.getProjectProperties(project);
			// The agent flavour depends on the project's active platform, read from
			// `platform.active`. If no platform is found, the bitness check runs with no Java
			// home.
			javaPlatform = ProjectHelper.findPlatform((String) map.get("platform.active"));
		}

		final ProfilerOptions options = new ProfilerOptions(AlveRoProfilerSettings2.getExternalizedOptions());
		// If the bitness is ambiguous, yjp-build.xml has been written but yjp-build-impl.xml is not,
		// so the launch is cancelled.
		if (!isLaunchConfigValid(options, javaPlatform))
			throw new CancellationException();

		// The same argument string is injected into every patched launch macro, so all run and
		// test macros start the JVM with identical agent options.
		final String args = AgentArgs.buildForSession(options, ProjectHelper.getProjectPath(project),
				AgentArgs.QuoteMode.QUOTE_NOTHING);

		final String nbProductVersion = System.getProperty("netbeans.productversion", "");
		Logger.info("NetBeans product: " + nbProductVersion);
		// On Apache NetBeans builds, `build-impl.xml` is patched by plain text replacement and the
		// DOM tree parsed above is not written.
		if (nbProductVersion.contains("Apache NetBeans")) {
			// patch build-impl.xml as text instead of modifying the XML tree
			final String textBuildImpl = rootFolder.getFileObject(BUILD_IMPL_XML_NAME)
					.asText(StringUtils.charset.name());
			final String textOrig = "<jvmarg line=\"${run.jvmargs}\"/>";
			// Each occurrence of the `run.jvmargs` line gets an extra `jvmarg` carrying the agent
			// arguments. If the exact text is absent, no agent argument is added.
			final String textNew = textOrig + " <jvmarg value=\"" + args + "\"/>";
			final String textBuildImpl1 = StringUtils.replace(textBuildImpl, textOrig, textNew);
			final String deleteTags = createDeleteTag(YJP_BUILD_XML_NAME) + " "
					+ createDeleteTag(YJP_BUILD_IMPL_XML_NAME);
			// The delete tags are placed right after every closing `java` and `junit` element, so
			// the generated files are scheduled for removal after each launch.
			final String textBuildImpl2 = StringUtils.replace(textBuildImpl1, "</java>", "</java> " + deleteTags);
			final String textBuildImpl3 = StringUtils.replace(textBuildImpl2, "</junit>", "</junit> " + deleteTags);
			saveTextFile(textBuildImpl3, YJP_BUILD_IMPL_XML_NAME, project);
			return;
		}

		for (int i = 0, n = nodes.getLength(); i < n; i++) {
			final Element target = (Element) nodes.item(i);
			final String name = XmlUtil.getAttribute(target, "name");

			// In the Java run macros, only the first `jvmarg` with a `line` attribute is changed,
			// with the agent arguments put ahead of its existing value. For example,
			// `${run.jvmargs}` becomes the agent arguments followed by a space and
			// `${run.jvmargs}`.
			if ("-init-macrodef-java".equals(name) || "-init-run-macros".equals(name)) {
				final NodeList jvmargs = target.getElementsByTagName("jvmarg");
				for (int j = 0, m = jvmargs.getLength(); j < m; j++) {
					final Element arg = (Element) jvmargs.item(j);
					final Attr attr = arg.getAttributeNode("line");
					if (attr != null) {
						final String oldValue = attr.getValue();
						attr.setValue(args + ' ' + oldValue);
						break;
					}
				}

				final NodeList seqElems = target.getElementsByTagName("sequential");
				// The delete commands are appended to the first `sequential` element of the macro,
				// so they run after the launch it contains.
				final Element seq = (Element) seqElems.item(0);
				appendDeleteCommands(seq, doc);
			} else if ("-init-macrodef-junit".equals(name) || "-init-macrodef-junit-single".equals(name)
					|| "-init-macrodef-junit-batch".equals(name)) {
				// JUnit and TestNG macros get a new `jvmarg` child instead of an edited one.
				// Targets without the expected task element are left untouched.
				final NodeList junitList = target.getElementsByTagName("junit");
				final Element junit = (Element) junitList.item(0);
				if (junit != null) {
					final Element arg = doc.createElement("jvmarg");
					arg.setAttribute("line", args);
					junit.appendChild(arg);

					final NodeList seqElems = target.getElementsByTagName("sequential");
					final Element seq = (Element) seqElems.item(0);
					appendDeleteCommands(seq, doc);
				}
			} else if ("-init-macrodef-testng".equals(name)) {
				final NodeList testngList = target.getElementsByTagName("testng");
				final Element testng = (Element) testngList.item(0);
				if (testng != null) {
					final Element arg = doc.createElement("jvmarg");
					arg.setAttribute("line", args);
					testng.appendChild(arg);

					final NodeList seqElems = target.getElementsByTagName("sequential");
					final Element seq = (Element) seqElems.item(0);
					appendDeleteCommands(seq, doc);
				}
			}
		}

		// Written under a new name, so the project's own `build-impl.xml` is never modified.
		saveXmlFile(doc, YJP_BUILD_IMPL_XML_NAME, project);
	}

	/**
	 * Both generated scripts are removed, `yjp-build.xml` first, after the macro body has run.
	 */
	private static void appendDeleteCommands(final Element sequentialElement, final Document doc) {
		sequentialElement.appendChild(createDeleteElement(doc, YJP_BUILD_XML_NAME));
		sequentialElement.appendChild(createDeleteElement(doc, YJP_BUILD_IMPL_XML_NAME));
	}

	/**
	 * `quiet` suppresses errors when the file is already gone, and `deleteonexit` retries the
	 * delete when the JVM exits if it fails at once.
	 */
	private static Element createDeleteElement(final Document doc, final String file) {
		final Element delete = doc.createElement("delete");
		delete.setAttribute("file", file);
		delete.setAttribute("quiet", "true");
		delete.setAttribute("verbose", "false");
		delete.setAttribute("deleteonexit", "true");
		return delete;
	}

	/**
	 * Text form of `createDeleteElement`, with the same four attributes, used when patching the
	 * script as a string.
	 */
	private static String createDeleteTag(final String file) {
		return "<delete file=" + StringUtils.quote(file) + " quiet=" + StringUtils.quote("true") + " verbose="
				+ StringUtils.quote("false") + " deleteonexit=" + StringUtils.quote("true") + "/>";
	}

	/**
	 * Creates the target file if needed and overwrites it under a file lock. The stream is closed
	 * before the lock is released, and both happen even if writing fails.
	 */
	private static void saveXmlFile(final Document doc, final String filename, final Project project) throws Exception {
		FileObject fo = project.getProjectDirectory().getFileObject(filename);
		if (fo == null)
			fo = FileUtil.createData(project.getProjectDirectory(), filename);
		final FileLock lock = fo.lock();
		try {
			final OutputStream out = fo.getOutputStream(lock);
			try {
				writeDocument(doc, new BufferedOutputStream(out));
			} finally {
				out.close();
			}
		} finally {
			lock.releaseLock();
		}
	}

	/**
	 * Same lock and close order as `saveXmlFile`, with the text encoded in the charset it was read
	 * with.
	 */
	private static void saveTextFile(final String text, final String filename, final Project project) throws Exception {
		FileObject fo = project.getProjectDirectory().getFileObject(filename);
		if (fo == null)
			fo = FileUtil.createData(project.getProjectDirectory(), filename);
		final FileLock lock = fo.lock();
		try {
			final OutputStream out = new BufferedOutputStream(fo.getOutputStream(lock));
			try {
				out.write(text.getBytes(StringUtils.charset));
			} finally {
				out.close();
			}
		} finally {
			lock.releaseLock();
		}
	}

	// ostream is closed by the caller
	private static void writeDocument(final Document doc, final OutputStream ostream) {
		try {
			final DOMSource source = new DOMSource(doc);
			final StreamResult result = new StreamResult(ostream);
			// The identity transform serializes the DOM unchanged, and the `INDENT` setting only
			// affects whitespace in the output.
			final Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			xformer.transform(source, result);
		} catch (TransformerException ex) {
		}
	}

	/**
	 * Returns the web project's `WebActionProvider`, either the action provider in the project
	 * lookup itself or one of the delegates it holds. Returns null when neither matches.
	 */
	private static ActionProvider findWebActionProvider(final Project project) {
		if (project == null)
			throw new IllegalArgumentException("Parameter 1 must not be null");
		final String webActionProviderClassName = "org.netbeans.modules.web.project.WebActionProvider";
		final ActionProvider provider = (ActionProvider) project.getLookup().lookup(ActionProvider.class);
		final Class providerClass = provider.getClass();
		if (webActionProviderClassName.equals(providerClass.getName()))
			return provider;
		try {
			// the lookup may hold a merging provider; search its delegates
			final Field lkpResultField = providerClass.getDeclaredField("lkpResult");
			lkpResultField.setAccessible(true);
			final Lookup.Result lkpResultValue = (Lookup.Result) lkpResultField.get(provider);
			final Iterator iterator = lkpResultValue.allInstances().iterator();

			while (iterator.hasNext()) {
				final ActionProvider candidate = (ActionProvider) iterator.next();
				if (webActionProviderClassName.equals(candidate.getClass().getName()))
					return candidate;
			}
		} catch (Throwable e) {
			return null;
		}
		return null;
	}

	/**
	 * Detects the JVM bitness into `options`, using the platform's home when a platform is given,
	 * and reports whether launching can go on. A null platform leaves `javaHome` null for the
	 * detector. On an ambiguous result, this method shows the error dialog itself, so callers just
	 * stop or cancel.
	 */
	public static boolean isLaunchConfigValid(final ProfilerOptions options, final JavaPlatform javaPlatform) {
		if (options == null)
			throw new IllegalArgumentException("Parameter 1 must not be null");
		Logger.info("javaPlatform = " + javaPlatform);
		String javaHome = null;
		if (javaPlatform != null) {
			javaHome = ProjectHelper.platformHome(javaPlatform);
			Logger.info("javaHome = " + javaHome);
		}
		BitnessDetector.detectBitness(options, javaHome);
		if (options.isAmbiguousBitness()) {
			final String message = "Cannot launch: it's impossible to automatically detect whether a 32-bit or a 64-bit JVM will be used\n"
					+ "in order to supply appropriate profiler agent version.\n\n"
					+ "To solve the problem, explicitly choose the JVM kind in the AlveRo plugin configuration settings.";
			showMessage(message);
			return false;
		}
		return true;
	}
}
