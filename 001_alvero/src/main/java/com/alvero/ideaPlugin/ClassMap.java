/*
 * Stores items as a forest built by add calls and resolves 1-based paths from
 * ClassNames.suffixIndices against it. It walks the tree first and, for a single index, falls back
 * to insertion order.
 */
package com.alvero.ideaPlugin;

import com.alvero.asserts.Asserts;
import com.alvero.common.NotNull;
import com.alvero.ide.ClassNames;

import java.util.ArrayList;
import java.util.HashMap;

public final class ClassMap<T> {
  private final HashMap<T, ArrayList<T>> children = new HashMap<>();
  private final ArrayList<T> roots = new ArrayList<>();
  private final ArrayList<T> items = new ArrayList<>();

  /**
   * A null parent makes the child a root; every child also joins items, so a repeated add lists it
   * twice.
   */
  public void add(T parent, T child) {
    items.add(child);
    if (parent == null) {
      roots.add(child);
    } else {
      children.computeIfAbsent(parent, c -> new ArrayList<>()).add(child);
    }
  }

  private Object itemAt(int n) {
    return items.get(n - 1);
  }

  private Object resolvePath(@NotNull int[] index) {
    if (index.length <= 0) {
      Asserts.fail();
    }
    Object value = roots.get(index[0] - 1);
    for (int i = 1; i < index.length; i++) {
      // A leaf has no children list, so this get throws; lookup swallows that and treats the path
      // as not found.
      value = children.get(value).get(index[i] - 1);
    }
    return value;
  }

  public Object lookup(String path) {
    int[] index = ClassNames.suffixIndices(path);

    Object found = null;
    try {
      found = resolvePath(index);
    } catch (Exception ignored) {
    }

    if (index.length > 1) {
      return found;
    } else if (index[0] == 1) {
      return found;
    } else {
      // After add(null,A), add(A,B), add(null,C): [2] gives root C, while [3] fails among roots
      // and falls back to items, the third added, C.
      if (found == null) {
        // If no relative match found, find GLOBAL anywhere match
        return itemAt(index[0]);
      } else {
        // return found relative match instead of global
        return found;
      }
    }
  }
}
