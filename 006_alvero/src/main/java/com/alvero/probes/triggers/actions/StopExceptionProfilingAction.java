/*
 * Action configuration with no fields; StopExceptionProfilingActionImpl supplies the behaviour.
 */
package com.alvero.probes.triggers.actions;

public class StopExceptionProfilingAction extends Action {
}
