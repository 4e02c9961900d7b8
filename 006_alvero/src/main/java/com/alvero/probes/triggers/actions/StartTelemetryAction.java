/*
 * Action configuration with no fields; StartTelemetryActionImpl supplies the behaviour.
 */
package com.alvero.probes.triggers.actions;

public class StartTelemetryAction extends Action {
}
