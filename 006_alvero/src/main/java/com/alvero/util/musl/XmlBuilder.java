/*
 * Serializes DOM nodes into one XML string. Each appended node goes through the current
 * Transformer into a shared StringWriter, so output accumulates in append order, and toXml returns
 * the whole text trimmed. Instances come only from newXmlBuilder.
 */
package com.alvero.util.musl;

import com.alvero.asserts.NotNull;
import com.alvero.util.XmlUtil;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlBuilder {

  @NotNull
  public static XmlBuilder newXmlBuilder() {
    return new XmlBuilder();
  }

  @NotNull
  private final StringWriter myWriter = new StringWriter();

  @NotNull
  private final StreamResult myResult = new StreamResult(myWriter);

  @NotNull
  private Transformer myTransformer = XmlUtil.newPrettyTransformer();

  private XmlBuilder() {
  }

  @NotNull
  public XmlBuilder withXmlDeclaration(boolean declaration) {
    // Changes the current transformer in place, so a later setTransformer call discards this
    // setting.
    XmlUtil.withXmlDeclaration(myTransformer, declaration);
    return this;
  }

  @NotNull
  public XmlBuilder setTransformer(@NotNull Transformer transformer) {
    myTransformer = transformer;
    return this;
  }

  @NotNull
  public XmlBuilder append(@NotNull Node node) {
    final DOMSource source = new DOMSource(node);
    try {
      myTransformer.transform(source, myResult);
    } catch (TransformerException e) {
      // The checked transform error is rethrown unchecked so builder calls can chain.
      throw new RuntimeException(e);
    }
    return this;
  }

  @NotNull
  public XmlBuilder appendChildren(@NotNull Node parentNode) {
    final NodeList children = parentNode.getChildNodes();
    for (int i = 0; i < children.getLength(); ++i) {
      append(children.item(i));
    }
    return this;
  }

  @NotNull
  public String toXml() {
    myWriter.flush();
    // The writer is never cleared, so repeated calls return the same text plus anything appended
    // since.
    return myWriter.toString().trim();
  }

  @Override
  public String toString() {
    return toXml();
  }
}
