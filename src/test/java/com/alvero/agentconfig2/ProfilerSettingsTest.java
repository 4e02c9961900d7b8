/*
 * Checks that ProfilerSettings survive a write to XML and a read back, that missing, unknown or
 * unreadable values read as the defaults, and that ensureDelay adds a delay option only where none
 * is set.
 */
package com.alvero.agentconfig2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alvero.util.Architecture;

import org.junit.jupiter.api.Test;

class ProfilerSettingsTest {
  @Test
  void settingsSurviveTheirXml() {
    ProfilerSettings settings = new ProfilerSettings();
    settings.cpu = CpuMode.OFF;
    settings.monitor = MonitorMode.ON;
    settings.time = TimeChoice.CPU;
    settings.forceArch = Architecture.X86_32;
    settings.launchUi = false;
    // Spaces around items are trimmed and empty items dropped, so this reads back as
    // "delay=0,listen=localhost".
    settings.setAdvancedOptions(" delay=0 , ,listen=localhost ");

    ProfilerSettings read = new ProfilerSettings(settings.toXml());
    // Comparing the XML of both objects covers every field at once.
    assertEquals(settings.toXml(), read.toXml());
    assertEquals(Architecture.X86_32, read.forceArch);
    assertEquals("delay=0,listen=localhost", read.getAdvancedOptions());
  }

  @Test
  void missingUnknownAndUnreadableValuesGiveTheDefaults() {
    // Uses the java.util.Properties XML format. cpu has a known value, launch-ui has a value other
    // than true, force-arch names no known architecture, and the other keys are missing.
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
        + "<properties><entry key=\"cpu\">sampling</entry><entry key=\"launch-ui\">yes</entry>"
        + "<entry key=\"force-arch\">amd64</entry></properties>";
    ProfilerSettings read = new ProfilerSettings(xml);
    assertEquals(CpuMode.SAMPLING, read.cpu);
    assertEquals(ExceptionMode.ON, read.exceptions);
    // "yes" is not read as true.
    assertFalse(read.launchUi);
    assertEquals(Architecture.UNKNOWN, read.forceArch);
    // With no advanced options stored, the default on_exit=snapshot is kept.
    assertEquals("on_exit=snapshot", read.getAdvancedOptions());
    // Text that is not XML at all gives the same settings as the no-argument constructor.
    assertEquals(new ProfilerSettings().toXml(), new ProfilerSettings("no xml").toXml());
  }

  @Test
  void delayIsAddedOnlyWhereNoneIsSet() {
    ProfilerSettings settings = new ProfilerSettings();
    // With no delay among the options, delay=10000 is appended after the existing ones.
    settings.ensureDelay();
    assertEquals("on_exit=snapshot,delay=10000", settings.getAdvancedOptions());
    settings.setAdvancedOptions("delay=5");
    // An existing delay, even one as short as 5, is left as it is.
    settings.ensureDelay();
    assertEquals("delay=5", settings.getAdvancedOptions());
  }
}
