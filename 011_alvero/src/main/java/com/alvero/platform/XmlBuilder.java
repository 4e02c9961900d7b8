/*
 * Turns DOM nodes into XML text by running each through a JAXP Transformer that writes into one
 * shared StringWriter. Repeated appendNode and appendChildren calls therefore concatenate their
 * output in call order. Configuration calls affect only transforms made after them. getXml returns
 * everything written so far, trimmed.
 */
package com.alvero.platform;

import com.alvero.util.XmlUtils;
import com.alvero.preconditions.NotNull;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlBuilder {

    @NotNull
    public static XmlBuilder create() {
        return new XmlBuilder();
    }

    @NotNull
    private final StringWriter writer = new StringWriter();
    @NotNull
    private final StreamResult result = new StreamResult(writer);
    @NotNull
    private Transformer transformer = XmlUtils.createTransformer();

    private XmlBuilder() {
    }

    @NotNull
    public XmlBuilder setIndent(boolean indent) {
        // Changes the current transformer only, so it must follow any setTransformer call that
        // should keep the indent.
        XmlUtils.setIndent(transformer, indent);
        return this;
    }

    @NotNull
    public XmlBuilder setTransformer(@NotNull Transformer transformer) {
        // Replaces the transformer outright, so an indent set earlier through setIndent stays on
        // the old one and is lost.
        this.transformer = transformer;
        return this;
    }

    @NotNull
    public XmlBuilder appendNode(@NotNull Node node) {
        DOMSource source = new DOMSource(node);
        try {
            // The result wraps the shared writer, so this output is appended after anything
            // already written.
            transformer.transform(source, result);
        } catch (TransformerException exception) {
            // Transform failures surface unchecked, with the TransformerException as cause.
            throw new RuntimeException(exception);
        }
        return this;
    }

    @NotNull
    public XmlBuilder appendChildren(@NotNull Node node) {
        NodeList nodeList = node.getChildNodes();
        // Writes each direct child separately in document order, without the parent's own tag. A
        // node with no children adds nothing.
        for (int i = 0; i < nodeList.getLength(); i++) {
            appendNode(nodeList.item(i));
        }
        return this;
    }

    @NotNull
    public String getXml() {
        writer.flush();
        // Trimming drops the surrounding whitespace, so a builder with nothing appended returns an
        // empty string.
        @SuppressWarnings("ConstantConditions")
        @NotNull String string = writer.toString().trim();
        return string;
    }

    @Override
    public String toString() {
        return getXml();
    }
}
