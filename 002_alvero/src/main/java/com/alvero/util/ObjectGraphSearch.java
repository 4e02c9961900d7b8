package com.alvero.util;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Walks an object graph through a chain of expanders and returns the object at which
 * a stop expander matched, or null if none matched.
 */
public final class ObjectGraphSearch {
  /**
   * Expanders form a chain. Level n applies expander n to every object produced by level n-1.
   */
  private final ArrayList expanders = new ArrayList();
  private Object found;

  /** Add an object graph edge expander that references the next element by a given field name. */
  public void followField(final String pName) {
    expanders.add(new Expander() {
      public Object[] expand(Object pFrom) {
        ArrayList lst = new ArrayList();
        // Reads the field from each class in the hierarchy that declares it, so a shadowed name
        // can yield several objects. Classes without the field are skipped.
        for (Class cls = pFrom.getClass(); cls != null; cls = cls.getSuperclass()) {
          try {
            Field field = cls.getDeclaredField(pName);
            field.setAccessible(true);
            Object nxt = field.get(pFrom);
            if (nxt != null) {
              lst.add(nxt);
            }
          } catch (Exception e) {
            continue;
          }
        }
        return lst.toArray(new Object[lst.size()]);
      }
    });
  }

  /** Add an object graph edge expander that stops when reaches object of a named class. */
  public void stopAtClass(final String pName) {
    // Ends the whole search by throwing StopSignal, which unwinds the recursion. Returning null
    // prunes this branch.
    expanders.add(new Expander() {
      public Object[] expand(Object pFrom) {
        if (pFrom.getClass().getName().equals(pName)) {
          found = pFrom;
          throw new StopSignal();
        }
        return null;
      }
    });
  }

  public void expandArrays() {
    expanders.add(new Expander() {
      public Object[] expand(Object pFrom) {
        if (!(pFrom instanceof Object[])) {
          return null;
        }

        return ((Object[])pFrom);
      }
    });
  }

  /**
   * Starts from expander 0 with the start object. An empty chain throws IndexOutOfBoundsException.
   */
  public Object search(Object pStartAt) {
    found = null;
    try {
      visit(0, pStartAt);
    } catch (StopSignal e) {
    }
    return found;
  }

  private void visit(int pNo, Object pFrom) {
    if (pFrom == null) {
      return;
    }
    Expander expander = (Expander)expanders.get(pNo);
    Object[] to = expander.expand(pFrom);
    if (to == null) {
      return;
    }
    // The output of the last expander is never visited, so a stop expander only works as the final
    // element when it matches on its input.
    if (pNo == expanders.size() - 1) {
      return; // end of the chain
    }
    for (Object nxt : to) {
      visit(pNo + 1, nxt);
    }
  }

  private static class StopSignal extends RuntimeException {
  }

  private interface Expander {
    Object[] expand(Object pFrom);
  }
}
