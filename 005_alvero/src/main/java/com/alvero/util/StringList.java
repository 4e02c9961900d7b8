/*
 * Gives ObjectRef<String> its own type name; it adds no members.
 */
package com.alvero.util;

public class StringList extends ObjectRef<String> {
}
