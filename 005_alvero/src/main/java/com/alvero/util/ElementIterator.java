/*
 * Walks a parent element's child node list and yields only the Element children, optionally only
 * those whose tag name matches exactly. hasNext advances index to the next match without consuming
 * it, and nextElement returns that match and steps past it. The object is its own Iterator, so it
 * can be walked only once.
 */
package com.alvero.util;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Iterates all child elements of a given parent element,
 * optionally filtering by tag name.
 */
public final class ElementIterator implements Iterable<Element>, Iterator {

  private final NodeList children;

  @Nullable
  private final String tagName;

  private int index;

  public ElementIterator(@NotNull Element parent) {
    this(parent, null);
  }

  public ElementIterator(@NotNull Element parent, @Nullable String tagName) {
    this.tagName = tagName;

    children = parent.getChildNodes();
    index = 0;
  }

  @Override
  @NotNull
  public Iterator<Element> iterator() {
    return this;
  }

  @Override
  public boolean hasNext() {
    final int length = children.getLength();

    for (; index < length; ++index) {
      final Node node = children.item(index);

      if (node instanceof Element) {
        // A null tagName matches every element child.
        if (tagName == null || tagName.equals(((Element)node).getTagName())) {
          // Index is left on the match, so repeated hasNext calls stay at the same position.
          return true;
        }
      }
    }
    return false;
  }

  @Override
  @NotNull
  public Object next() {
    return nextElement();
  }

  @NotNull
  public Element nextElement() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return (Element) children.item(index++);
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  public int countElements() {
    // Counts only the matches from the current position onward, then restores index so iteration
    // can continue unaffected.
    final int mark = index;
    int result = 0;

    while (hasNext()) {
      nextElement();
      ++result;
    }
    index = mark;
    return result;
  }
}
