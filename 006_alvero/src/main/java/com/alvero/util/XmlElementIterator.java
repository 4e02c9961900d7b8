/*
 * Walks the direct children of a DOM element, yielding only Element nodes, optionally only those
 * with a given tag name. hasNext skips non-matching nodes by advancing the shared cursor
 * myNextIndex, so nextElement can read the item at the cursor and then step past it. The object is
 * its own Iterable, so a second loop continues where the first stopped.
 */
package com.alvero.util;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlElementIterator implements Iterator, Iterable<Element> {

    @Nullable
    private final String myNameOfTags;

    private final NodeList myChildNodes;

    /**
     * Index of the next child to examine; it points at a match after hasNext returns true.
     */
    private int myNextIndex;

    public XmlElementIterator(@NotNull Element element) {
        this(element, null);
    }

    public XmlElementIterator(@NotNull Element element, @Nullable String nameOfChildrenTags) {
        myNameOfTags = nameOfChildrenTags;
        myChildNodes = element.getChildNodes();
        myNextIndex = 0;
    }

    @NotNull
    public Iterator<Element> iterator() {
        return this;
    }

    /**
     * Calling this repeatedly does not skip a match, because the cursor moves only past
     * non-matching nodes.
     */
    public boolean hasNext() {
        int count = myChildNodes.getLength();
        while (true) {
            if (myNextIndex >= count) {
                return false;
            }

            Node node = myChildNodes.item(myNextIndex);

            if (node instanceof Element) {
                if (myNameOfTags == null || myNameOfTags.equals(((Element) node).getTagName())) {
                    return true;
                }
            }

            myNextIndex++;
        }
    }

    @NotNull
    public Element nextElement() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Element element = (Element)myChildNodes.item(myNextIndex++);
        return element;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Counts only the matches remaining from the current position, then restores the cursor so
     * iteration is unaffected.
     */
    public int getChildCount() {
        int oldNextIndex = myNextIndex;
        int count = 0;
        while (hasNext()) {
            nextElement();
            count++;
        }

        myNextIndex = oldNextIndex;
        return count;
    }

    @NotNull
    public Object next() {
        Element element = nextElement();
        return element;
    }
}
