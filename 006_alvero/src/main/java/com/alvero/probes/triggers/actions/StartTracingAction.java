/*
 * Action configuration with no fields; StartTracingActionImpl supplies the behaviour.
 */
package com.alvero.probes.triggers.actions;

public class StartTracingAction extends Action {
}
