/*
 * Caches, for each class, the names of its superclasses and interfaces plus its own name, so
 * isInstanceOf can test by name alone. addClass recurses into each parent before merging that
 * parent's list, so every parent is already mapped when it is read. Each list keeps first-seen
 * order without duplicates. isInstanceOf throws IllegalArgumentException for a class that was
 * never added.
 */
package com.alvero.runtime;

import com.alvero.asserts.NotNull;

import java.util.ArrayList;
import java.util.HashMap;

public final class ClassTree {

    @NotNull
    private final HashMap<Class<?>, ArrayList<String>> myClass2Names = new HashMap<Class<?>, ArrayList<String>>();

    public void addClass(@NotNull final Class<?> clazz) {
        if (myClass2Names.containsKey(clazz)) {
            return;
        }
        final ArrayList<String> result = new ArrayList<String>();
        // Interfaces and Object have a null superclass, which ends the climb.
        final Class<?> superClass = clazz.getSuperclass();
        if (superClass != null) {
            addClass(superClass);
            for (final String name : myClass2Names.get(superClass)) {
                addImpl(result, name);
            }
        }
        for (final Class<?> anInterface : clazz.getInterfaces()) {
            addClass(anInterface);
            for (final String name : myClass2Names.get(anInterface)) {
                addImpl(result, name);
            }
        }
        // The class's own name goes last. For a class extending Object and implementing Runnable,
        // the list is java.lang.Object, java.lang.Runnable, then the class name.
        addImpl(result, clazz.getName());
        myClass2Names.put(clazz, result);
    }

    private static void addImpl(@NotNull final ArrayList<String> target, final String toAdd) {
        if (!target.contains(toAdd)) {
            target.add(toAdd);
        }
    }

    public boolean isInstanceOf(@NotNull final Class<?> derivedClass, final String baseClassName) {
        final ArrayList<String> impls = myClass2Names.get(derivedClass);
        if (impls == null) {
            throw new IllegalArgumentException("class " + derivedClass.getName()
                    + " not found in the map, checking against " + baseClassName);
        }
        return impls.contains(baseClassName);
    }

}
