/*
 * Action configuration with no fields; StartSamplingActionImpl supplies the behaviour.
 */
package com.alvero.probes.triggers.actions;

public class StartSamplingAction extends Action {
}
