/*
 * Searches an object graph by reflection along a chain of steps added in order. find calls visit,
 * which expands an object with the current step and visits each result with the next step, depth
 * first. A class-name step stores the match in found and throws SearchHit to unwind the whole
 * recursion at once.
 */
package com.alvero.util;

import java.lang.reflect.Field;
import java.util.ArrayList;

public final class LookupFinder {

    /**
     * Steps run in the order they were added. At least one step must exist before find is called
     * with a non-null hint.
     */
    private final ArrayList steps = new ArrayList();

    public void addFieldStep(final String fieldName) {
        steps.add(new Step() {
            public Object[] expand(final Object o) {
                ArrayList result = new ArrayList();
                // Walks from the runtime class up to Object, so a field with this name declared at
                // several levels of the hierarchy yields several values.
                for (Class c = o.getClass(); ; c = c.getSuperclass()) {
                    if (c == null) break;

                    try {
                        Field field = c.getDeclaredField(fieldName);
                        field.setAccessible(true);

                        Object v = field.get(o);
                        if (v != null) {
                            result.add(v);
                        }
                    } catch (Exception ignored) {
                    }
                }
                return result.toArray(new Object[result.size()]);
            }
        });
    }

    public void addClassNameStep(final String className) {
        steps.add(new Step() {
            public Object[] expand(final Object o) {
                String name = o.getClass().getName();
                if (name.equals(className)) {
                    found = o;
                    throw new SearchHit();
                }
                // Returning null stops the branch, so any steps after a class-name step are never
                // reached.
                return null;
            }
        });
    }

    public void addArrayStep() {
        steps.add(new Step() {
            public Object[] expand(final Object o) {
                if (!(o instanceof Object[])) {
                    // A non-array, or a primitive array, is not an Object[] and stops the branch.
                    return null;
                }
                return (Object[]) o;
            }
        });
    }

    private Object found;

    public Object find(final Object hint) {
        // Cleared on each call so that a search without a hit returns null.
        found = null;

        try {
            visit(0, hint);
        } catch (SearchHit ignored) {
        }

        return found;
    }

    private void visit(final int stepIdx, final Object obj) {
        if (obj == null) return;

        Step step = (Step) steps.get(stepIdx);

        Object[] objects = step.expand(obj);
        if (objects == null) return;

        // Results of the last step are not visited further.
        if (stepIdx == steps.size() - 1) return;

        for (int i = 0, objectsLength = objects.length; i < objectsLength; i++) {
            Object o = objects[i];
            visit(stepIdx + 1, o);
        }
    }

    private interface Step {
        Object[] expand(Object obj);
    }

    private static class SearchHit extends RuntimeException {
    }

}
