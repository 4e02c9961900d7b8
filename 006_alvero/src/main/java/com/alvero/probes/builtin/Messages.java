/*
 * Forwards a categorized message to the agent's native message table, passing an empty string when
 * no double-click detail is given.
 */
package com.alvero.probes.builtin;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

public final class Messages {
   public static void message(@NotNull String category, @NotNull String message, @Nullable String detailOnDoubleClick) {
      AgentNatives.messageToTable(category, message, detailOnDoubleClick != null ? detailOnDoubleClick : "");
   }
}
