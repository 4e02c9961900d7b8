/*
 * Walks the direct child elements of a DOM element, skipping non-element nodes and, when a tag
 * name is given, elements with other tags. hasNextElement moves one shared cursor past
 * non-matching nodes, and nextElement and every Iterator from iterator() read and advance that
 * same cursor. Static helpers find a first child by tag, read trimmed attribute values with
 * defaults or a required check, and serialize an element's children to text.
 */
package com.alvero.util;

import java.io.StringWriter;
import java.util.Iterator;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Iterates over the child elements of a DOM element, optionally filtered by tag name.
 */
public final class ElementIterator implements Iterable {

  /**
   * Position in childNodes; after hasNextElement returns true it rests on a matching element, and
   * nextElement moves it one past.
   */
  private int index;
  private final NodeList childNodes;
  /**
   * Null makes every element child match.
   */
  private final String tagName;

  public ElementIterator(final Element parentElement)
  {
    this(parentElement, null);
  }

  public ElementIterator(final Element parentElement, final String tagName) {
    if (parentElement == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    this.tagName = tagName;
    this.childNodes = parentElement.getChildNodes();
    this.index = 0;
  }

  public boolean hasNextElement() {
    final int len = this.childNodes.getLength();
    // Example: children [text, <a>, text, <b>] with tagName "b" move index from 0 to 3 and return
    // true; a repeat call returns true at once, since index already sits on the match.
    while (this.index < len) {
      final Node node = this.childNodes.item(this.index);
      if (node instanceof Element && (this.tagName == null || this.tagName.equals(((Element) node).getTagName()))) {
        return true;
      }
      this.index++;
    }
    return false;
  }

  public Element nextElement() {
    if (!hasNextElement()) {
      throw new IllegalStateException();
    }
    // Post-increment returns the matched node and steps past it, so the next scan starts after it.
    final Element r = (Element) this.childNodes.item(this.index++);
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  @Override
  public Iterator iterator() {
    // The returned Iterator holds no position of its own, so two loops over one ElementIterator
    // share a single sequence.
    return new Iterator() {
      @Override
      public boolean hasNext() {
        return ElementIterator.this.hasNextElement();
      }

      @Override
      public Element next() {
        return ElementIterator.this.nextElement();
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  public int countElements() {
    // Counts the matches left from the current position, then restores index so counting consumes
    // nothing; with three matches and one already taken it returns 2.
    final int saved = this.index;
    int r = 0;
    while (hasNextElement()) {
      nextElement();
      r++;
    }
    this.index = saved;
    return r;
  }

  public static Element findFirstChild(final Element parentElement, final String tagName) {
    if (parentElement == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (tagName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    final ElementIterator iterator = new ElementIterator(parentElement, tagName);
    // Null when no child has this tag, else the first match in document order.
    return iterator.hasNextElement() ? iterator.nextElement() : null;
  }

  public static String getAttribute(final Element element, final String name) {
    if (element == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (name == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // An absent attribute gives null, while a present one comes back trimmed, so " x " yields "x".
    Attr attr = element.getAttributeNode(name);
    if (attr != null) {
      return attr.getValue().trim();
    }
    return null;
  }

  public static String getRequiredAttribute(final Element element, final String name) {
    if (element == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (name == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    final String r = getAttribute(element, name);
    // Only an absent attribute fails; a present value that trims to nothing passes.
    if (r == null) {
      throw new RuntimeException("attribute required: " + name);
    }
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  public static boolean getBooleanAttribute(final Element element, final String name, final boolean defaultValue) {
    if (element == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (name == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    final Attr attr = element.getAttributeNode(name);
    if (attr == null) {
      return defaultValue;
    }
    // Boolean.valueOf gives true only for "true" in any case, so a present value such as "yes"
    // yields false, not defaultValue.
    return Boolean.valueOf(attr.getValue().trim()).booleanValue();
  }

  public static int getIntAttribute(final Element element, final String name, final int defaultValue) {
    if (element == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (name == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    final Attr attr = element.getAttributeNode(name);
    if (attr == null) {
      return defaultValue;
    }
    try {
      // Absent and unparseable values both fall back to defaultValue: "12 " yields 12, while "1.5"
      // or a number beyond int range yields the default.
      return Integer.parseInt(attr.getValue().trim(), 10);
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  /**
   * Serializes only what lies inside the element, not its own tag; for <p>a<b/></p> the result
   * holds the text and markup inside p, without p.
   */
  public static String toXmlString(final Element element) throws Exception {
    if (element == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    final TransformerFactory tf = TransformerFactory.newInstance();
    final Transformer t = tf.newTransformer();
    final String r = serializeChildren(element, t);
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  private static String serializeChildren(final Element element, final Transformer t) throws Exception {
    if (element == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (t == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    final StringWriter sw = new StringWriter();
    final StreamResult streamResult = new StreamResult(sw);
    // Each child is transformed separately into the same writer, so without this setting every
    // child's output could begin with its own XML declaration.
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    final NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      final DOMSource source = new DOMSource(children.item(i));
      t.transform(source, streamResult);
      sw.flush();
    }
    // Trimming drops leading and trailing whitespace, such as that of whitespace-only text
    // children at the edges.
    final String r = sw.toString().trim();
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }
}
