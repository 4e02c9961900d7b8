/*
 * Configuration of an action that has no settings and forces garbage collection.
 */
package com.alvero.probes.triggers.actions;

public class ForceGcAction extends Action {
}
