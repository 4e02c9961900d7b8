/*
 * Persists the runner's option string as one option element named myExternalizedOptions. It
 * remembers whether that element had no value attribute, so writing reproduces it.
 */
package com.alvero.ideaPlugin;

import com.intellij.execution.configurations.RunnerSettings;
import com.alvero.util.Strings;

import java.util.List;

import org.jdom.Element;

public final class MySettings implements RunnerSettings {
  private static final String OPTION_NAME = "myExternalizedOptions";

  public String myExternalizedOptions;
  private boolean valueMissing;

  @Override
  public void readExternal(Element element) {
    // Both fields are reset first, so a read with no matching element leaves null and valueMissing
    // false.
    myExternalizedOptions = null;
    valueMissing = false;
    List<Element> options = element.getChildren("option");
    if (options == null) {
      return;
    }
    for (Element option : options) {
      if (!OPTION_NAME.equals(option.getAttributeValue("name"))) {
        continue;
      }
      // When several elements match, the last one wins.
      valueMissing = (option.getAttribute("value") == null);
      myExternalizedOptions = option.getAttributeValue("value");
    }
  }

  @Override
  public void writeExternal(Element element) {
    // Null or empty options write nothing, unless the read found a name-only element: that one is
    // written back without a value. An empty value attribute is therefore dropped on the next
    // write.
    if (Strings.isNullOrEmpty(myExternalizedOptions)) {
      if (valueMissing) {
        Element optionElement = new Element("option");
        element.addContent(optionElement);
        optionElement.setAttribute("name", OPTION_NAME);
      }
      return;
    }

    Element optionElement = new Element("option");
    element.addContent(optionElement);
    optionElement.setAttribute("name", OPTION_NAME);
    optionElement.setAttribute("value", myExternalizedOptions);
  }
}
