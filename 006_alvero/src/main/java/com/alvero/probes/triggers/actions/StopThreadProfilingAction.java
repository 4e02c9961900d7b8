/*
 * Action configuration with no fields; StopThreadProfilingActionImpl supplies the behaviour.
 */
package com.alvero.probes.triggers.actions;

public class StopThreadProfilingAction extends Action {
}
