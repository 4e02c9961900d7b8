/*
 * Builds DOM documents by parsing files or streams, or by creating them empty, using builders with
 * external entity and external DTD loading turned off. It serializes them through XmlWriter,
 * either whole or as an element's children with a compact or indented transformer. It also reads
 * child elements and trimmed attribute values. Child lookup relies on ElementIterator's matching
 * of element nodes by tag name.
 */
package com.alvero.util;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;
import com.alvero.platform.XmlWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Utilities for working with XML. Methods {@code toXxxString(xxx)} return XML
 * produced by using an output transformer with an omitted XML declaration.
 */
public class XmlUtils {

  @NotNull
  public static Document parseFile(@NotNull File file) throws IOException {
    // The stream is closed by try-with-resources whether parsing succeeds or fails. Parse errors
    // become IOException carrying the file's absolute path.
    try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
      try {
        return newBuilder().parse(input);
      }
      catch (SAXException e) {
        throw new IOException("Cannot parse XML; file=" + file.getAbsolutePath(), e);
      }
    }
  }

  @NotNull
  public static Document parseStream(@NotNull InputStream input) throws IOException {
    try {
      // The caller keeps ownership of the stream and must close it.
      return newBuilder().parse(input);
    }
    catch (SAXException e) {
      throw new IOException("Cannot parse stream", e);
    }
  }

  @NotNull
  public static String documentToString(@NotNull Document document) {
    final String result = XmlWriter.create().writeNode(document).getXml();

    return result;
  }

  public static void writeFile(@NotNull Document dom, @NotNull File file) throws IOException {
    // Written with the XML declaration, which documentToString leaves out.
    LineReader.writeFile(file, XmlWriter.create()
        .setXmlDeclaration(true)
        .writeNode(dom)
        .getXml());
  }

  @NotNull
  public static Document createDocument() {
    return newBuilder().newDocument();
  }

  @NotNull
  public static Element createRoot(@NotNull String tag) {
    // The new element is attached as the document element, and its Document is reachable through
    // getOwnerDocument.
    final Document document = newBuilder().newDocument();
    final Element result = document.createElement(tag);
    document.appendChild(result);

    return result;
  }

  @NotNull
  public static DocumentBuilder newBuilder() {
    final DocumentBuilder result;

    try {
      // A new factory and builder are made on each call, so no builder is shared between callers.
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or load external DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      result = factory.newDocumentBuilder();
    }
    catch (ParserConfigurationException e) {
      // setFeature and newDocumentBuilder report ParserConfigurationException, for example when
      // the factory does not support a feature. It is rethrown unchecked.
      throw new RuntimeException(e);
    }

    return result;
  }

  @NotNull
  public static Transformer compactTransformer() {
    final Transformer result;

    try {
      result = TransformerFactory.newInstance().newTransformer();
      configureDeclaration(result, false);
    }
    catch (TransformerConfigurationException e) {
      throw new RuntimeException(e);
    }

    return result;
  }

  @NotNull
  public static Transformer indentedTransformer() {
    Transformer result;
    TransformerFactory factory;

    factory = TransformerFactory.newInstance();
    // Standard JAXP factories throw IllegalArgumentException for unrecognized attributes, and that
    // exception is not caught here.
    factory.setAttribute("indent-number", 2);
    try {
      result = factory.newTransformer();
    }
    catch  (TransformerConfigurationException e) {
      throw new RuntimeException(e);
    }
    result.setOutputProperty(OutputKeys.INDENT, "yes");
    configureDeclaration(result, false);

    return result;
  }

  public static void configureDeclaration(@NotNull Transformer transformer, boolean writeIt) {
    // writeIt true sets OMIT_XML_DECLARATION to "no", so the declaration is written.
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, writeIt ? "no" : "yes");
  }

  @NotNull
  public static String toCompactString(@NotNull Element dom) {
    final String result = serialize(dom, compactTransformer());

    return result;
  }

  @NotNull
  public static String toIndentedString(@NotNull Element dom) {
    final String result = serialize(dom, indentedTransformer());

    return result;
  }

  @NotNull
  private static String serialize(@NotNull Element dom, @NotNull Transformer transformer) {
    return XmlWriter.create()
        .setTransformer(transformer)
        .writeChildren(dom)
        .getXml()
        .trim();
  }

  /**
   * Returns the first direct child element with the given tag name,
   * or {@code null} if there is none.
   */
  @Nullable
  public static Element firstChild(@NotNull Element parent, @NotNull String tagName) {
    final ElementIterator it = new ElementIterator(parent, tagName);

    // hasNext positions the iterator on the first matching child, so no list is built.
    return it.hasNext() ? it.nextElement() : null;
  }

  @NotNull
  public static List<Element> childElements(@NotNull Element parent, @NotNull String tagName) {
    final List<Element> result = new ArrayList<>();

    for (Element child : new ElementIterator(parent, tagName)) {
      result.add(child);
    }

    return result;
  }

  public static boolean getBooleanAttribute(@NotNull Element element, @NotNull String name, boolean createIfAbsent) {
    final Attr attribute = element.getAttributeNode(name);
    if (attribute == null) {
      return createIfAbsent;
    } else {
      // Boolean.parseBoolean yields true only for "true" in any case. For example, " TRUE " trims
      // to true, while "yes" gives false.
      return Boolean.parseBoolean(attribute.getValue().trim());
    }
  }

  public static int getIntAttribute(@NotNull Element element, @NotNull String name, int defaultValue) {
    final Attr attribute = element.getAttributeNode(name);
    if (attribute == null) {
      return defaultValue;
    } else {
      try {
        // " 42 " gives 42, while a non-numeric value such as "4x" falls back to defaultValue.
        return Integer.parseInt(attribute.getValue().trim(), 10);
      }
      catch (NumberFormatException e) {
        return defaultValue;
      }
    }
  }

  @NotNull
  public static String requireAttribute(@NotNull Element element, @NotNull String attribute) {
    final String result = getAttribute(element, attribute);
    if (result == null) {
      // Only a missing attribute throws. A present but empty attribute returns "".
      throw new RuntimeException("attribute required: " + attribute);
    }
    return result;
  }

  @Nullable
  public static String getAttribute(@NotNull Element element, @NotNull String attribute) {
    // getAttributeNode returns null for a missing attribute, which lets absence be told apart from
    // an empty value.
    final Attr node = element.getAttributeNode(attribute);
    return node != null ? node.getValue().trim() : null;
  }
}
