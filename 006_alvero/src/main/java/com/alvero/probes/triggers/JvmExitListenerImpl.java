/*
 * Concrete JVM exit trigger bound to ActionImpl actions, adding nothing.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.ActionImpl;

public final class JvmExitListenerImpl extends JvmExitListener<ActionImpl> {
}
