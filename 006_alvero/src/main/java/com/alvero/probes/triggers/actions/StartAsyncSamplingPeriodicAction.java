/*
 * Action configuration with no fields; StartAsyncSamplingPeriodicActionImpl supplies the
 * behaviour.
 */
package com.alvero.probes.triggers.actions;

public class StartAsyncSamplingPeriodicAction extends Action {
}
