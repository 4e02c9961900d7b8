/*
 * Opens the options window through AgentOptionsPanel.main, walks the Swing component tree to find
 * its tabbed pane and two print buttons, clicks them, and checks what they printed. System.out is
 * swapped for a buffer before main, so everything the window prints is captured; the finally block
 * restores it and disposes the frame, so a failed step leaves neither behind. The test is skipped
 * when there is no display.
 */
package com.alvero.agentconfig2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvero.util.Quoter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class AgentOptionsPanelTest {
  @Test
  void mainShowsThreeTabsAndPrintsTheSettingsAndTheAgentOptions() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under xvfb-run");
    IdeIntegration.write();
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    List<String> tabs = new ArrayList<>();
    // Autoflush is on so each println reaches the buffer at once.
    System.setOut(new PrintStream(printed, true));
    AgentOptionsPanel.main(new String[0]);
    // Takes the first frame that is showing; main must have made its window visible by the time it
    // returns, or orElseThrow fails.
    Frame frame = Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().orElseThrow();
    try {
      // invokeAndWait runs the component access and the clicks on the event thread and returns
      // only after they finish, so tabs and the printed text are complete before the asserts.
      SwingUtilities.invokeAndWait(() -> {
        JTabbedPane pane = find(frame, JTabbedPane.class, null);
        for (int i = 0; i < pane.getTabCount(); i++) {
          tabs.add(pane.getTitleAt(i));
        }
        find(frame, AbstractButton.class, "Print externalized").doClick();
        find(frame, AbstractButton.class, "Print agent options").doClick();
      });
    } finally {
      System.setOut(stdout);
      frame.dispose();
    }
    assertEquals(List.of("Profiling modes", "Advanced", "JVM Architecture Selection"), tabs);
    String output = printed.toString();
    assertTrue(output.contains("<entry key=\"cpu\">Sampling</entry>"), output);
    assertTrue(output.contains("cpu=sampling,alloc=off,exceptions=on,jfr=off,monitors=off,telemetry=on,threads=full,"
        + "time=wall,_ide_project_name=DemoApp,profiler_dir=" + Quoter.quote(IdeIntegration.PROFILER_DIR.getPath())
        + ",ide_port=-1,on_exit=snapshot\n"), output);
  }

  /**
   * Depth-first search for the first component of the given type; a non-null text compares button
   * labels, so it is only meaningful when type is a button class.
   */
  static <T> T find(Container container, Class<T> type, String text) {
    for (Component child : container.getComponents()) {
      if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
        return type.cast(child);
      }
      if (child instanceof Container) {
        T found = find((Container) child, type, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
