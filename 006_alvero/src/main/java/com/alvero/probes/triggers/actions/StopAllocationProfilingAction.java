/*
 * Action configuration with no fields; StopAllocationProfilingActionImpl supplies the behaviour.
 */
package com.alvero.probes.triggers.actions;

public class StopAllocationProfilingAction extends Action {
}
