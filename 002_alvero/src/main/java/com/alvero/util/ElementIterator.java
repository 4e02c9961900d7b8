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
 * Allows to iterate over XML elements using Java foreach loop.
 */
public final class ElementIterator implements Iterable<Element> {
    private final NodeList children;
    private final String tagName;
    /**
     * Position in children; shared by every Iterator from iterator(), so a second foreach
     * continues instead of restarting.
     */
    private int index;

    public ElementIterator(final Element element) {
        this(element, null);
    }

    /**
     * Creates an iterator over child ELEMENT NODES of given {@code element} filtering them by
     * given tag name.
     *
     * @param element element node whose children are iterated
     * @param tagName tag name to look for, or null if no filtering is required
     */
    public ElementIterator(final Element element, final String tagName) {
        if (element == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        this.tagName = tagName;
        children = element.getChildNodes();
        index = 0;
    }

    /**
     * Advances index past non-matching nodes and stops on a match, so repeated calls do not move
     * past that match.
     */
    public boolean hasNextElement() {
        final int length = children.getLength();
        while (index < length) {
            final Node node = children.item(index);
            // Exact, case-sensitive match against getTagName, which includes any namespace prefix.
            if (node instanceof Element && (tagName == null || tagName.equals(((Element) node).getTagName()))) {
                return true;
            }
            index++;
        }

        return false;
    }

    /**
     * @throws IllegalStateException if there are no elements
     */
    public Element nextElement() {
        if (!hasNextElement()) {
            throw new IllegalStateException();
        }

        // hasNextElement left index on a matching Element, so the cast holds; the post-increment
        // consumes it.
        final Element e = (Element) children.item(index++);
        if (e == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return e;
    }

    @Override
    public Iterator<Element> iterator() {
        // Single-pass view over this object's state; remove is not supported.
        return new Iterator<Element>() {
            @Override
            public boolean hasNext() {
                return hasNextElement();
            }

            @Override
            public Element next() {
                return nextElement();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * <p>Computes the number of nodes that will be returned by subsequent calls of
     * {@code nextElement()} without changing current iteration state (i.e. without altering effects
     * of subsequent {@code nextElement()} and {@code hasNextElement()} calls).
     * 
     * <p> Use of this method may be not efficient. 
     * 
     * @return a number of remaining XML elements in this iterator
     */
    public int countRemaining() {
        // hasNextElement only skips nodes that nextElement would never return, so restoring index
        // restores the visible state. Each call walks all remaining children.
        int savedIndex = index;
        int result = 0;
        while (hasNextElement()) {
            nextElement();
            result++;
        }
        index = savedIndex;
        return result;
    }

    /**
     * Finds a child ELEMENT NODE under given element with the given tag name.
     * 
     * @param element the element to search under
     * @param tagName the tag name to search
     * @return the child element with the given tag, or null
     */
    public static Element findChild(final Element element, final String tagName) {
        if (element == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (tagName == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        final ElementIterator i = new ElementIterator(element, tagName);
        // Only direct children are searched, and only the first match is returned.
        return i.hasNextElement() ? i.nextElement() : null;
    }

    /**
     * Returns a trimmed value of a required attribute.
     * 
     * @param element the element to get the attribute from
     * @param name the attribute name
     * @throws RuntimeException if the attribute is not present
     */
    public static String getRequiredAttribute(final Element element, final String name) {
        if (element == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        final Attr attrNode = element.getAttributeNode(name);
        if (attrNode != null) {
            // A whitespace-only value becomes an empty string rather than an error.
            final String trimmed = attrNode.getValue().trim();
            if (trimmed == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return trimmed;
        } else {
            throw new RuntimeException("attribute required: " + name);
        }
    }

    /**
     * Parses a trimmed value as an boolean value.
     */
    public static boolean getBooleanAttribute(final Element element, final String name, final boolean defaultValue) {
        if (element == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        final Attr attrNode = element.getAttributeNode(name);
        if (attrNode == null) {
            return defaultValue;
        } else {
            // Boolean.valueOf yields true only for "true" in any case; any other present value,
            // including empty, gives false rather than defaultValue.
            return Boolean.valueOf(attrNode.getValue().trim());
        }
    }

    public static String toXmlString(final Element element) throws Exception {
        if (element == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // A new Transformer is created for each call.
        return serializeChildren(element, TransformerFactory.newInstance().newTransformer());
    }


    private static String serializeChildren(final Element element, final Transformer transformer)
            throws Exception {
        if (element == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (transformer == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        final StringWriter stringWriter = new StringWriter();
        final StreamResult streamResult = new StreamResult(stringWriter);
        // Without this, every child transformed would get its own XML declaration in the output.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        final NodeList nodeList = element.getChildNodes();
        // Serializes every child node (text, comments, elements) in order into one writer; the
        // element's own tag is excluded.
        for (int i = 0; i < nodeList.getLength(); i++) {
            final DOMSource domSource = new DOMSource(nodeList.item(i));
            transformer.transform(domSource, streamResult);
            stringWriter.flush();
        }
        // Drops whitespace text at the start and end of the inner content.
        return stringWriter.toString().trim();
    }
}
