/*
 * Configuration of an action that has no settings and does nothing.
 */
package com.alvero.probes.triggers.actions;

public class EmptyAction extends Action {
}
