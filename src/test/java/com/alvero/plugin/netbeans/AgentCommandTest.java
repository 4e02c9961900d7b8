/*
 * Tests AgentCommand: buildOptions turns the profiling flag word into one CPU mode name.
 * toAgentPath joins the chosen architecture's library, the project, the quoted app name and the
 * extra options.
 */
package com.alvero.plugin.netbeans;

import com.alvero.ide.LaunchSettings;
import com.alvero.launch.AgentCommand;
import com.alvero.util.CpuArch;

import java.io.File;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The agent argument the plug-in's launches pass: one CPU mode from the settings' flags, the
 * names quoted for the agent, the other options last.
 */
@Tag("netbeans")
class AgentCommandTest {

    @Test
    void modeNamesAndQuoting() {
        // Reading DIR runs NbTestHome's static initialiser, which writes the agent libraries and
        // integration file before AgentCommand looks at them.
        File unused = NbTestHome.DIR;
        // The helper leaves the additional options empty, so the result is only the mode name the
        // flags map to.
        assertEquals("sampling", options(4));
        assertEquals("tracing", options(12));
        assertEquals("call_counting", options(0x1004));
        assertEquals("async_sampling_cpu", options(0x20004));
        assertEquals("async_sampling_periodic", options(0x40004));

        LaunchSettings settings = new LaunchSettings("startup=0\nlaunch-ui=false\nadditional-options2=delay=1");
        settings.forcedArchitecture = CpuArch.ARM_64;
        // startup=0 leaves no mode name in front. The app name "a b/c" holds a space and a slash,
        // so this quote style writes it in the agent's quoted form, and delay=1 comes last.
        assertEquals("-agentpath:" + NbTestHome.AGENT_ARM64 + "=_ide_project_name=demo,app_name=YJPQUOTED6120622f63,delay=1",
                     new AgentCommand(settings, "demo", "a b/c", 5).toAgentPath(AgentCommand.QuoteStyle.QUOTE_SPACES_ON_UNIX));
    }

    /**
     * Forcing x86-64 keeps architecture detection out of the result.
     */
    private static String options(long flags) {
        LaunchSettings settings = new LaunchSettings("launch-ui=false\nadditional-options2=");
        settings.profilingFlags = flags;
        settings.forcedArchitecture = CpuArch.X86_64;
        return new AgentCommand(settings, "", "", 0).buildOptions();
    }
}
