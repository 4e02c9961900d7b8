/*
 * Runs the alarm by expanding the macros in myMessage with the triggered call's details. The
 * expanded text goes to a BufferedWriter whose writeEntireMessage posts it to Messages under the
 * title "Alarm". A lock on this instance guards both the lazily made MacroProcessor and the writer
 * it fills.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.builtin.Messages;
import com.alvero.probes.triggers.macros.BufferedWriter;
import com.alvero.probes.triggers.macros.MacroProcessor;
import com.alvero.probes.triggers.macros.Writer;

public final class AlarmActionImpl extends AlarmAction implements ActionImpl {

  /**
   * One writer is shared by every call on this instance, so its buffered state must not be used by
   * two threads at once; the synchronized block ensures this.
   */
  @NotNull
  private final Writer myWriter = new BufferedWriter() {
    @Override
    public void writeEntireMessage(String str) {
      Messages.message("Alarm", str, "");
    }
  };
  /**
   * Made on first use from the current myMessage, so later changes to myMessage do not take effect
   * on this instance.
   */
  @Nullable
  private MacroProcessor myMacroProcessor;

  @Override
  public boolean paramsNeeded() {
    // Asks MacroProcessor whether myMessage needs call details, so a plain message needs no
    // parameter capture.
    return MacroProcessor.paramsNeeded(myMessage);
  }

  @Override
  public void actionPerformed(@Nullable Object triggeredObject, @Nullable Class<?> triggeredClass, @Nullable String triggeredMethodName, @Nullable String triggeredMethodSig, @Nullable String triggeredParamTypes, @Nullable Object[] triggeredParamValues, @Nullable Object triggeredReturnValue, @Nullable Throwable triggeredThrowable) {
    // Without the lock, two threads could both create the processor, or mix their output in the
    // shared writer.
    synchronized (this) {
      if (myMacroProcessor == null) {
        myMacroProcessor = new MacroProcessor(myMessage);
      }
      myMacroProcessor.expandMacros(myWriter, triggeredObject, triggeredClass, triggeredMethodName, triggeredMethodSig, triggeredParamTypes, triggeredParamValues, triggeredReturnValue, triggeredThrowable);
    }
  }
}
