/*
 * Builds the IntelliJ side of the plug-in tests from the plug-in's own plugin.xml. install runs
 * once per JVM. It writes the IDE-integration file, parses plugin.xml from the class path, and
 * registers each applicationService it lists on a MockApplication, which is then made the current
 * application. startPlugin and pluginXml both call install first, so either may be the first call.
 * startPlugin then creates the listener and the post-startup activity that plugin.xml names and
 * runs them for the given project.
 */
package com.alvero.ideaPlugin;

import com.alvero.ProfilerConfig;
import com.alvero.config.AgentConfig;
import com.alvero.util.CpuArch;
import com.intellij.ide.AppLifecycleListener;
import com.intellij.mock.MockApplication;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The IDE's part in the tests: an application whose services are the ones plugin.xml registers,
 * the start calls plugin.xml names, and the IDE-integration file (~/.yjp/ide2025_3.txt under the
 * tests' ALVERO_HOME) as the profiler writes it, with an agent library for x86-64 and arm64.
 */
final class IdeaHost {
    /**
     * Placed beside the settings directory, so it lies under the same home the tests use.
     */
    static final File PROFILER_DIR = new File(ProfilerConfig.settingsDir.getParentFile(), "idea-profiler");
    static final File AGENT_X86_64 = new File(PROFILER_DIR, "bin/linux-x86-64/libyjpagent.so");
    static final File AGENT_ARM64 = new File(PROFILER_DIR, "bin/linux-arm-64/libyjpagent.so");
    /**
     * Set by install; while it is null, install has not run.
     */
    private static Document pluginXml;

    /** Sets up the application once: plugin.xml's application services, registered as it says. */
    static synchronized void install() throws Exception {
        // Together with synchronized, this check makes the setup run only once, however often
        // tests call install.
        if (pluginXml != null) {
            return;
        }
        writeIntegrationFile();
        try (InputStream in = IdeaHost.class.getResourceAsStream("/META-INF/plugin.xml")) {
            pluginXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        MockApplication application = new MockApplication();
        NodeList services = pluginXml.getElementsByTagName("applicationService");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            // The interface and the implementation are loaded by name, and the implementation is
            // created through its public no-argument constructor.
            register(application, Class.forName(service.getAttribute("serviceInterface")),
                    Class.forName(service.getAttribute("serviceImplementation")).getConstructor().newInstance());
        }
        // Made the current application only after every listed service is registered.
        ApplicationManager.setApplication(application);
    }

    static void writeIntegrationFile() throws IOException {
        // LinkedHashMap keeps the insertion order, x86-64 then arm64.
        Map<CpuArch, String> paths = new LinkedHashMap<>();
        paths.put(CpuArch.X86_64, AGENT_X86_64.getPath());
        paths.put(CpuArch.ARM_64, AGENT_ARM64.getPath());
        for (String path : paths.values()) {
            // Empty library files are created so the paths written to the file point at files that
            // exist.
            new File(path).getParentFile().mkdirs();
            new File(path).createNewFile();
        }
        // The settings directory is created before save writes into it.
        ProfilerConfig.settingsDir.mkdirs();
        new AgentConfig(paths, "idea", "2025.3.134", PROFILER_DIR.getPath(), null).save();
    }

    static Document pluginXml() throws Exception {
        install();
        return pluginXml;
    }

    /**
     * T ties the implementation to the interface. cast throws ClassCastException right here if
     * plugin.xml pairs an implementation with an interface it does not implement.
     */
    private static <T> void register(MockApplication application, Class<T> serviceInterface, Object implementation) {
        application.registerService(serviceInterface, serviceInterface.cast(implementation));
    }

    /** Application start, then a project's opening, as plugin.xml's listener and startup activity. */
    static void startPlugin(Project project) throws Exception {
        install();
        ((AppLifecycleListener) instance("listener", "class")).appStarted();
        ((StartupActivity) instance("postStartupActivity", "implementation")).runActivity(project);
    }

    private static Object instance(String tag, String attribute) throws Exception {
        // Only the first element with the tag is used, and each call creates a new instance.
        Element element = (Element) pluginXml.getElementsByTagName(tag).item(0);
        return Class.forName(element.getAttribute(attribute)).getConstructor().newInstance();
    }

    /**
     * The class has only static members, so no instances are made.
     */
    private IdeaHost() {
    }
}
