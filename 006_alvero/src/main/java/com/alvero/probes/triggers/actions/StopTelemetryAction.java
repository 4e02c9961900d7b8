/*
 * Action configuration with no fields; StopTelemetryActionImpl supplies the behaviour.
 */
package com.alvero.probes.triggers.actions;

public class StopTelemetryAction extends Action {
}
