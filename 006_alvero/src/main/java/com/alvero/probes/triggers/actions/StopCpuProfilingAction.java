/*
 * Action configuration with no fields; StopCpuProfilingActionImpl supplies the behaviour.
 */
package com.alvero.probes.triggers.actions;

public class StopCpuProfilingAction extends Action {
}
