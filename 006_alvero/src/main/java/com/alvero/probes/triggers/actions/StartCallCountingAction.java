/*
 * Action configuration with no fields; StartCallCountingActionImpl supplies the behaviour.
 */
package com.alvero.probes.triggers.actions;

public class StartCallCountingAction extends Action {
}
