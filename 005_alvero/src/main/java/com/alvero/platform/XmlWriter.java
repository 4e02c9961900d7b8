/*
 * Serializes DOM nodes into one in-memory string buffer. Every write sends a node through the
 * current transformer into the same StreamResult, so successive writeNode and writeChildren calls
 * append to earlier output, and getXml returns the accumulated text. Each setter returns the
 * writer for chaining. setXmlDeclaration configures whichever transformer is current, so it must
 * be called after any setTransformer call for the setting to apply to the new one.
 */
package com.alvero.platform;

import com.alvero.checks.NotNull;
import com.alvero.util.XmlUtils;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlWriter {
  private final @NotNull StringWriter buffer = new StringWriter();
  private final @NotNull StreamResult result = new StreamResult(buffer);
  private @NotNull Transformer transformer = XmlUtils.indentedTransformer();

  @NotNull
  public static XmlWriter create() {
    return new XmlWriter();
  }

  private XmlWriter() {}

  @NotNull
  public XmlWriter setXmlDeclaration(boolean writeIt) {
    XmlUtils.configureDeclaration(transformer, writeIt);
    return this;
  }

  @NotNull
  public XmlWriter setTransformer(@NotNull Transformer transformer) {
    this.transformer = transformer;
    return this;
  }

  @NotNull
  public XmlWriter writeNode(@NotNull Node node) {
    DOMSource source = new DOMSource(node);
    try {
      transformer.transform(source, result);
    } catch (TransformerException e) {
      // Transformer failures are rethrown unchecked, so chained calls need no checked-exception
      // handling.
      throw new RuntimeException(e);
    }

    return this;
  }

  @NotNull
  public XmlWriter writeChildren(@NotNull Node node) {
    NodeList children = node.getChildNodes();
    // Only the children are written, each as a separate transform; the parent's own tag is
    // omitted.
    for (int i = 0; i < children.getLength(); i++) {
      writeNode(children.item(i));
    }
    return this;
  }

  @NotNull
  public String getXml() {
    buffer.flush();
    // Trimming removes only leading and trailing whitespace; whitespace between written nodes
    // stays.
    return buffer.toString().trim();
  }

  @Override
  public String toString() {
    return getXml();
  }
}
