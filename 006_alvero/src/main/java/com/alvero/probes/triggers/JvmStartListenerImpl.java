/*
 * Concrete JVM start trigger bound to ActionImpl actions, adding nothing.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.ActionImpl;

public final class JvmStartListenerImpl extends JvmStartListener<ActionImpl> {
}
