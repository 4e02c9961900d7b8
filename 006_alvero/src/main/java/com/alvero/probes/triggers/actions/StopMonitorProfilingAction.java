/*
 * Action configuration with no fields; StopMonitorProfilingActionImpl supplies the behaviour.
 */
package com.alvero.probes.triggers.actions;

public class StopMonitorProfilingAction extends Action {
}
