/*
 * Action configuration with no fields; StartAsyncSamplingCpuActionImpl supplies the behaviour.
 */
package com.alvero.probes.triggers.actions;

public class StartAsyncSamplingCpuAction extends Action {
}
