/*
 * Checks NumberParser's reading of java -version output and AgentLocator's agent path for the
 * current platform. Attaching rests on both rules.
 */
package com.alvero.files;

import com.alvero.ProfilerConfig;
import com.alvero.platform2.AgentLocator;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rules the attach paths rest on: which Java versions may be attached to, and where the agent library lies. */
class AttachRulesTest {
    @Test
    void javaVersionOutputDecidesWhetherAttachIsSupported() {
        // The old 1.x scheme gives its second number, so 1.8.0_392 is 8; newer versions give their
        // first number, so 17.0.9 is 17.
        assertEquals(8, NumberParser.parseJavaVersion("openjdk version \"1.8.0_392\""));
        assertEquals(17, NumberParser.parseJavaVersion("java version \"17.0.9\" 2023-10-17"));
        // 8 and 23 are accepted; 7, 24 and text with no version are refused.
        assertFalse(NumberParser.isUnsupportedJava("openjdk version \"1.8.0_392\"", null));
        assertFalse(NumberParser.isUnsupportedJava("openjdk version \"23\"", null));
        assertTrue(NumberParser.isUnsupportedJava("java version \"1.7.0\"", null));
        assertTrue(NumberParser.isUnsupportedJava("openjdk version \"24\"", null));
        assertTrue(NumberParser.isUnsupportedJava("no version here", null));
        assertTrue(NumberParser.isIbmJ9("IBM J9 VM (build 2.9)"));
        // Text that names Eclipse OpenJ9 does not count as IBM J9, even though it contains "IBM J9
        // VM".
        assertFalse(NumberParser.isIbmJ9("IBM J9 VM, Eclipse OpenJ9 VM"));
    }

    @Test
    void agentLibraryIsLookedUpInTheInstallLayout() {
        // The expected path assumes Linux, and picks arm-64 for aarch64 and x86-64 otherwise.
        String arch = System.getProperty("os.arch").contains("aarch64") ? "arm-64" : "x86-64";
        // Backslashes become slashes so the comparison holds with either separator.
        assertEquals("bin/linux-" + arch + "/libyjpagent.so", AgentLocator.getCurrentPlatform().getAgentPath().replace('\\', '/'));
        assertEquals("\n", ProfilerConfig.lineSeparator);
    }
}
