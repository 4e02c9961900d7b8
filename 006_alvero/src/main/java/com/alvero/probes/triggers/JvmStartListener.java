/*
 * Trigger type for JVM start, with no settings of its own.
 */
package com.alvero.probes.triggers;

@UiLabel("JVM Start")
public class JvmStartListener<ActionType> extends TriggerListener<ActionType> {
}
