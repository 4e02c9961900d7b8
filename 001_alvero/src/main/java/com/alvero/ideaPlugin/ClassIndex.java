/*
 * Keeps values both in insertion order and as a forest of parent-to-children lists, and looks them
 * up by a string of 1-based indexes. A path is walked from the roots down through child lists, and
 * when that walk fails the flat insertion list serves as a fallback.
 */
package com.alvero.ideaPlugin;

import com.alvero.integration.StringUtil;
import com.alvero.nullness.NotNull;
import com.alvero.nullness.NullCheck;
import com.alvero.nullness.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

public final class ClassIndex<T> {
  @NotNull
  private final HashMap<T, ArrayList<T>> childrenByParent = new HashMap<>();
  @NotNull
  private final ArrayList<T> roots = new ArrayList<>();
  @NotNull
  private final ArrayList<T> items = new ArrayList<>();

  public void add(@Nullable T parent, @NotNull T value) {
    items.add(value);
    if (parent == null) {
      roots.add(value);
    } else {
      // Children are grouped by parent equality, so a parent that was never added itself still
      // gets a list.
      childrenByParent.computeIfAbsent(parent, k -> new ArrayList<>()).add(value);
    }
  }

  @Nullable
  private Object itemAt(int oneBasedIndex) {
    return items.get(oneBasedIndex - 1);
  }

  @Nullable
  private Object resolve(@NotNull int[] path) {
    NullCheck.notNull(path);
    // Example: path {2, 1} takes the second root, then that root's first child.
    Object current = roots.get(path[0] - 1);
    for (int i = 1; i < path.length; i++) {
      // A value without children yields a null list here, and an out-of-range index throws. Either
      // way find catches it and leaves result null.
      current = childrenByParent.get(current).get(path[i] - 1);
    }
    return current;
  }

  /**
   * Resolves a path of 1-based indexes through the tree; a single index other than 1
   * that does not match a root falls back to the item added at that position.
   */
  @Nullable
  public Object find(@NotNull String pathAsIndexes) {
    int[] path = StringUtil.parseIndexes(pathAsIndexes);
    Object result = null;
    try {
      result = resolve(path);
    } catch (Exception e) {
    }

    if (path.length > 1) {
      return result;
    }

    int index = path[0];
    if (index == 1) {
      return result;
    }

    // Example: with two roots, index 3 makes resolve throw, so result is null and the third item
    // added is returned.
    return result == null ? itemAt(index) : result;
  }
}
