/*
 * Action configuration with no fields; StartExceptionProfilingActionImpl supplies the behaviour.
 */
package com.alvero.probes.triggers.actions;

public class StartExceptionProfilingAction extends Action {
}
