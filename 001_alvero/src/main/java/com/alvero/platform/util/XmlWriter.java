/*
 * Serializes DOM nodes into an in-memory string through one Transformer. Every transformed node is
 * appended to the same buffer, so several calls build up one text.
 */
package com.alvero.platform.util;

import com.alvero.common.NotNull;
import com.alvero.platform.XmlUtil;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlWriter {
  @NotNull
  public static XmlWriter create() {
    return new XmlWriter();
  }

  @NotNull
  private final StringWriter writer;
  @NotNull
  private final StreamResult result;
  /**
   * Starts as XmlUtil's transformer; setIndent changes whichever transformer is current, so call
   * setTransformer first or the indent setting is lost.
   */
  @NotNull
  private Transformer transformer = XmlUtil.createTransformer();

  private XmlWriter() {
    this.writer = new StringWriter();
    this.result = new StreamResult(this.writer);
  }

  @NotNull
  public XmlWriter setIndent(boolean indent) {
    XmlUtil.setIndent(transformer, indent);
    return this;
  }

  @NotNull
  public XmlWriter setTransformer(@NotNull Transformer transformer) {
    this.transformer = transformer;
    return this;
  }

  @NotNull
  public XmlWriter appendNode(@NotNull Node node) {
    DOMSource source = new DOMSource(node);

    try {
      // A TransformerException is rethrown unchecked, leaving earlier output in the buffer.
      transformer.transform(source, result);
    } catch (TransformerException e) {
      throw new RuntimeException(e);
    }
    return this;
  }

  @NotNull
  public XmlWriter appendChildren(@NotNull Node element) {
    NodeList childNodes = element.getChildNodes();
    // Each child, including text and whitespace nodes, is transformed separately into the same
    // output.
    for (int i = 0; i < childNodes.getLength(); i++) {
      appendNode(childNodes.item(i));
    }
    return this;
  }

  @NotNull
  public String getText() {
    writer.flush();
    // Trimming removes leading and trailing whitespace from the whole accumulated output, not from
    // each appended node.
    return writer.toString().trim();
  }

  @Override
  public String toString() {
    return getText();
  }
}
