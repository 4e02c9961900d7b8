/*
 * Action configuration with no fields; StartThreadProfilingActionImpl supplies the behaviour.
 */
package com.alvero.probes.triggers.actions;

public class StartThreadProfilingAction extends Action {
}
