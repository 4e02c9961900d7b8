/*
 * Action configuration with no fields; StartMonitorProfilingActionImpl supplies the behaviour.
 */
package com.alvero.probes.triggers.actions;

public class StartMonitorProfilingAction extends Action {
}
