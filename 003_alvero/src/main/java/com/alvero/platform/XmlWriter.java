/*
 * Serializes DOM nodes into an in-memory string through a JAXP Transformer, with every write
 * appending to the same buffer. It is used fluently. Call create, optionally call setTransformer
 * and then setXmlDeclaration, call write or writeChildren any number of times, and finally read
 * the text with getXml. The default transformer comes from XmlUtils and indents its output.
 */
package com.alvero.platform;

import com.alvero.files.XmlUtils;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlWriter {

    @NotNull
    public static XmlWriter create() {
        return new XmlWriter();
    }

    @NotNull
    private final StringWriter buffer;

    @NotNull
    private final StreamResult result;

    /**
     * This field is not final because setTransformer can replace it after construction.
     */
    @NotNull
    private Transformer transformer;

    private XmlWriter() {
        buffer = new StringWriter();
        result = new StreamResult(buffer);
        transformer = XmlUtils.newIndentingTransformer();
    }

    @NotNull
    public XmlWriter setXmlDeclaration(boolean writeIt) {
        // Changes the current transformer, so call it after setTransformer if both are used.
        XmlUtils.setXmlDeclaration(transformer, writeIt);
        return this;
    }

    @NotNull
    public XmlWriter setTransformer(@NotNull Transformer transformer) {
        this.transformer = transformer;
        return this;
    }

    @NotNull
    public XmlWriter write(@NotNull Node node) {
        DOMSource source = new DOMSource(node);
        try {
            // Transformer failures are rethrown unchecked, so the fluent chain keeps no checked
            // exceptions.
            transformer.transform(source, result);
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    @NotNull
    public XmlWriter writeChildren(@NotNull Node node) {
        // Each child is transformed separately into the shared buffer, so the parent node itself
        // is not written.
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            write(nodeList.item(i));
        }
        return this;
    }

    @NotNull
    public String getXml() {
        buffer.flush();
        // Trimming drops surrounding whitespace, such as a trailing newline left after the last
        // node.
        return buffer.toString().trim();
    }

    @Override
    public String toString() {
        // This returns the same flushed and trimmed text as getXml.
        return getXml();
    }
}
