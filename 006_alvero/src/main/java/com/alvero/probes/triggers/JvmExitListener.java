/*
 * Trigger type for JVM exit, with no settings of its own.
 */
package com.alvero.probes.triggers;

@UiLabel("JVM Exit")
public class JvmExitListener<ActionType> extends TriggerListener<ActionType> {
}
