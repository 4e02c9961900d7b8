/*
 * Action configuration with no fields; StartAllocatedObjectCountingActionImpl supplies the
 * behaviour.
 */
package com.alvero.probes.triggers.actions;

public class StartAllocatedObjectCountingAction extends Action {
}
