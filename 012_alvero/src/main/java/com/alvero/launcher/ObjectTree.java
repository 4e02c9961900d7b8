/*
 * Keeps objects in a tree built from (parent, child) pairs and finds them again by 1-based index
 * paths. add records each child in insertion order, and also either as a root (null parent) or in
 * its parent's child list, keyed by HashMap equality. getByPath walks roots and child lists, and
 * for single-index paths falls back to the insertion-order list.
 */
package com.alvero.launcher;

import java.util.ArrayList;
import java.util.HashMap;

import com.alvero.util.Assertions;

public final class ObjectTree {
	private final HashMap childrenByParent = new HashMap();
	private final ArrayList roots = new ArrayList();
	private final ArrayList allNodes = new ArrayList();

	public ObjectTree() {
	}

	public void add(final Object parent, final Object child) {
		allNodes.add(child);
		if (parent == null) {
			roots.add(child);
			return;
		}
		ArrayList list = (ArrayList) childrenByParent.get(parent);
		if (list == null) {
			list = new ArrayList();
			childrenByParent.put(parent, list);
		}
		list.add(child);
	}

	/**
	 * 1-based: i = 1 gives the first node added, whatever its place in the tree.
	 */
	private Object getByIndex(final int i) {
		return allNodes.get(i - 1);
	}

	/**
	 * Example: {2, 3} picks the second root, then that root's third child. A node without children
	 * or an index out of range throws, which getByPath swallows.
	 */
	private Object resolvePath(final int path[]) {
		if (path == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		if (path.length <= 0) {
			Assertions.fail();
		}
		Object node;
		node = roots.get(path[0] - 1);
		for (int i = 1; i < path.length; i++) {
			final ArrayList list = (ArrayList) childrenByParent.get(node);
			node = list.get(path[i] - 1);
		}
		return node;
	}

	public Object getByPath(final String path) {
		Object fromPath = null;
		final int path0[] = ClassNames.indexSuffixes(path);
		try {
			fromPath = resolvePath(path0);
		} catch (Exception e) {
			// ignore
		}
		// Paths of two or more indexes never fall back; a failed walk returns null.
		if (path0.length > 1) {
			return fromPath;
		}
		final int last = path0[0];
		if (last == 1) {
			// no fallback to the flat list for the first index
			return fromPath;
		}
		// Example: "4" with fewer than four roots falls back to the fourth node added overall.
		if (fromPath == null) {
			return getByIndex(last);
		}
		return fromPath;
	}
}
