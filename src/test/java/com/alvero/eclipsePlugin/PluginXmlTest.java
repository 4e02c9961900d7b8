/*
 * Checks plugin.xml against the plug-in's classes. Every element whose tag is a key of TYPES must
 * name a class that loads and is assignable to the type mapped to that tag. The file must register
 * more than 30 such classes.
 */
package com.alvero.eclipsePlugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.expressions.IPropertyTester;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jst.server.core.ServerProfilerDelegate;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IStartup;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class PluginXmlTest {
  /** The type each registering element's class must have, as the extension point that reads it casts it. */
  private static final Map<String, Class<?>> TYPES = Map.of(
      "launchDelegate", ILaunchConfigurationDelegate.class,
      "launchConfigurationTabGroup", ILaunchConfigurationTabGroup.class,
      "shortcut", ILaunchShortcut.class,
      "propertyTester", IPropertyTester.class,
      "action", IActionDelegate.class,
      "startup", IStartup.class,
      "serverProfiler", ServerProfilerDelegate.class);

  @Test
  void everyRegisteredClassIsOfTheTypeItsExtensionPointExpects() throws Exception {
    // Read from a path relative to the working directory; "*" gives every element in document
    // order.
    NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File("005_alvero/eclipse/plugin.xml")).getElementsByTagName("*");
    int registered = 0;
    for (int i = 0; i < elements.getLength(); i++) {
      Element element = (Element) elements.item(i);
      Class<?> type = TYPES.get(element.getTagName());
      // Tags that are not in TYPES are skipped.
      if (type != null) {
        // A delegate attribute wins over class, and everything from the first colon on is dropped,
        // so a value such as x.Y:arg loads x.Y.
        String name = element.getAttribute(element.hasAttribute("delegate") ? "delegate" : "class").split(":")[0];
        // Class.forName throws when the class is missing, which also fails the test.
        assertTrue(type.isAssignableFrom(Class.forName(name)), name + " is no " + type.getName());
        registered++;
      }
    }
    // The lower bound makes sure elements were found, so an empty or wrong file cannot pass with
    // no checks made.
    assertTrue(registered > 30, "registered: " + registered);
  }
}
