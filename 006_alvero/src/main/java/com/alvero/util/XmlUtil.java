/*
 * Parses XML from files or streams into DOM documents, creates new documents, serializes them
 * through XmlBuilder, and reads child elements and attributes. Every parse goes through
 * newDocumentBuilder, which turns off external entities and external DTD loading where the parser
 * supports these features. Parse errors surface as IOException, and configuration failures surface
 * as RuntimeException. Child lookup is delegated to XmlElementIterator, so it considers only
 * direct children with an exact tag name.
 */
package com.alvero.util;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.musl.XmlBuilder;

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

public class XmlUtil {

    /**
     * Opening the file happens before the try, so a missing file throws without anything to close.
     */
    @NotNull
    public static Document parseFile(@NotNull File file) throws IOException {
        BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
        Throwable e = null;
        try {
            try {
                return newDocumentBuilder().parse(stream);
            } catch (SAXException exc) {
                // SAX errors are rethrown as IOException carrying the absolute path.
                throw new IOException("Cannot parse XML; file=" + file.getAbsolutePath(), exc);
            }
        } catch (Throwable exc) {
            // Remembering the primary failure lets the finally block attach a failing close to it
            // as a suppressed exception. On success, an exception from close propagates to the
            // caller.
            e = exc;
            throw exc;
        } finally {
            if (stream != null) {
                if (e != null) {
                    try {
                        stream.close();
                    } catch (Throwable exc2) {
                        e.addSuppressed(exc2);
                    }
                } else {
                    stream.close();
                }
            }
        }
    }

    /**
     * SAX errors are rewrapped as IOException; closing the stream is left to the caller.
     */
    @NotNull
    public static Document parse(@NotNull InputStream stream) throws IOException {
        try {
            return newDocumentBuilder().parse(stream);
        } catch (SAXException exc) {
            throw new IOException("Cannot parse stream", exc);
        }
    }

    @NotNull
    public static String toXml(@NotNull Document document) {
        return XmlBuilder.newXmlBuilder().append(document).toXml();
    }

    /**
     * Unlike toXml, this asks XmlBuilder to include the XML declaration before handing the text to
     * IoUtil.writeUtf8.
     */
    public static void writeXmlFile(@NotNull Document document, @NotNull File file) throws IOException {
        String xml = XmlBuilder.newXmlBuilder().withXmlDeclaration(true).append(document).toXml();
        IoUtil.writeUtf8(file, xml);
    }

    @NotNull
    public static Document newDocument() {
        return newDocumentBuilder().newDocument();
    }

    /**
     * The returned element is already attached to a fresh Document, reachable through
     * getOwnerDocument.
     */
    @NotNull
    public static Element newRootElement(@NotNull String rootElementName) {
        Document document = newDocumentBuilder().newDocument();
        Element rootElement = document.createElement(rootElementName);
        document.appendChild(rootElement);
        return rootElement;
    }

    /**
     * A new factory is built on every call, so builders share no configuration.
     */
    @NotNull
    public static DocumentBuilder newDocumentBuilder() {
        try {
            // Each disable call swallows an unsupported-feature error, so the builder is still
            // created on parsers that lack these features.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // external entities and DTDs are not loaded
            disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
            disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException exc) {
            throw new RuntimeException(exc);
        }
    }

    private static void disableFeature(@NotNull DocumentBuilderFactory factory, @NotNull String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser
        }
    }

    @NotNull
    public static Transformer newIdentityTransformer() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            withXmlDeclaration(transformer, false);
            return transformer;
        } catch (TransformerConfigurationException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * The indent-number attribute is factory-specific; an IllegalArgumentException from a factory
     * that rejects it is not caught here.
     */
    @NotNull
    public static Transformer newPrettyTransformer() {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setAttribute("indent-number", 2);
        Transformer transformer;
        try {
            transformer = factory.newTransformer();
        } catch (TransformerConfigurationException exc) {
            throw new RuntimeException(exc);
        }
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        withXmlDeclaration(transformer, false);
        return transformer;
    }

    /**
     * The flag is inverted because the output property states whether to omit the declaration:
     * true maps to "no".
     */
    public static void withXmlDeclaration(@NotNull Transformer transformer, boolean withXmlDeclaration) {
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, withXmlDeclaration ? "no" : "yes");
    }

    @NotNull
    public static String childrenToXml(@NotNull Element element) {
        return childrenToXml(element, XmlUtil.newIdentityTransformer());
    }

    @NotNull
    public static String childrenToPrettyXml(@NotNull Element element) {
        return childrenToXml(element, XmlUtil.newPrettyTransformer());
    }

    /**
     * Serializes only the children, not the element's own tag, and trims surrounding whitespace
     * from the result.
     */
    @NotNull
    private static String childrenToXml(@NotNull Element element, @NotNull Transformer transformer) {
        XmlBuilder b = XmlBuilder.newXmlBuilder().setTransformer(transformer);
        return b.appendChildren(element).toXml().trim();
    }

    /**
     * Returns the first direct child with this tag, or null; deeper descendants are not searched.
     */
    @Nullable
    public static Element getChild(@NotNull Element element, @NotNull String tagName) {
        XmlElementIterator iterator = new XmlElementIterator(element, tagName);
        return iterator.hasNext() ? iterator.nextElement() : null;
    }

    @NotNull
    public static List<Element> getChildren(@NotNull Element element, @NotNull String tagName) {
        ArrayList<Element> result = new ArrayList<>();
        for (Element e : new XmlElementIterator(element, tagName)) {
            result.add(e);
        }
        return result;
    }

    /**
     * A present attribute is parsed after trimming, so any value other than a case-insensitive
     * "true", such as "yes", gives false rather than the default.
     */
    public static boolean getBooleanAttribute(@NotNull Element element, @NotNull String attributeName,
                                                    boolean defaultValue) {
        Attr node = element.getAttributeNode(attributeName);
        if (node == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(node.getValue().trim());
    }

    public static int getIntAttribute(@NotNull Element element, @NotNull String attributeName, int defaultValue) {
        Attr node = element.getAttributeNode(attributeName);
        if (node == null) {
            return defaultValue;
        }

        int result;
        try {
            // " 42 " gives 42, while a non-integer such as "4.2" falls back to the default, as
            // does a missing attribute.
            result = Integer.parseInt(node.getValue().trim(), 10);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }

        return result;
    }

    /**
     * Only a missing attribute throws; a present one is returned trimmed, whatever its content.
     */
    @NotNull
    public static String getRequiredString(@NotNull Element element, @NotNull String attributeName) {
        String value = getOptionalString(element, attributeName);
        if (value == null) {
            throw new RuntimeException("attribute required: " + attributeName);
        }
        return value;
    }

    /**
     * Returns null only when the attribute is absent, which lets callers tell absence apart from a
     * present value.
     */
    @Nullable
    public static String getOptionalString(@NotNull Element element, @NotNull String attributeName) {
        Attr node = element.getAttributeNode(attributeName);
        if (node != null) {
            return node.getValue().trim();
        }
        return null;
    }
}
