/*
 * Assigns '$'-joined names to a tree of nested elements and finds an element by such a name. The
 * root is keyed by null. Each child gets its parent's name plus "$" plus its own name or an
 * anonymous ordinal. Two namings are kept: one numbers anonymous children per parent, the other
 * numbers them by one counter directly under the root. Lookups try the first naming, then the
 * second. A parent must be added before its children.
 */
package com.alvero.eclipse34Plugin;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"UnusedDeclaration"})
public final class NestedNameMap<T> {
  private final HashMap<T, String> namesByPath = new HashMap<>();
  private final HashMap<T, String> altNamesByPath = new HashMap<>();
  private final HashMap<T, Integer> siblingCounts = new HashMap<>();
  private int anonymousCount;


  public NestedNameMap(String rootName) {
    namesByPath.put(null, rootName);
    altNamesByPath.put(null, rootName);
  }

  public void addNamedChild(T parent, T child, String name) {
    namesByPath.put(child, namesByPath.get(parent) + "$" + name);
    altNamesByPath.put(child, altNamesByPath.get(parent) + "$" + name);
  }

  // Example with root "a.B": an anonymous class under the root is "a.B$1" in both maps. After a
  // named C, an anonymous class inside C is "a.B$C$1" per parent, but "a.B$2" in the alternate
  // map.
  public void addAnonymousChild(T parent, T child) {
    Integer siblingCount = siblingCounts.get(parent);
    int ordinal;
    if (siblingCount != null) {
      ordinal = siblingCount + 1;
    } else {
      ordinal = 1;
    }
    namesByPath.put(child, namesByPath.get(parent) + "$" + ordinal);
    siblingCounts.put(parent, ordinal);
    // note: siblingCounts is not used for altNamesByPath, anonymous classes there are numbered globally under the root
    altNamesByPath.put(child, altNamesByPath.get(null) + "$" + ++anonymousCount);
  }

  public T findByName(String className) {
    T fromNames = findKeyByName(namesByPath, className);
    if (fromNames != null) {
      return fromNames;
    }
    return findKeyByName(altNamesByPath, className);
  }

  @Nullable
  private T findKeyByName(HashMap<T, String> map, String name) {
    // Linear scan over all entries; returns null when no name matches.
    for (Map.Entry<T, String> entry : map.entrySet()) {
      if (name.equals(entry.getValue())) {
        return entry.getKey();
      }
    }
    return null;
  }

}
