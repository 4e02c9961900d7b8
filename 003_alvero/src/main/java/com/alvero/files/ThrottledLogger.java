/*
 * Logs each distinct message once until maxMessages distinct ones have been logged, then drops
 * everything. Integer.MAX_VALUE turns off both the limit and the deduplication. The last allowed
 * message carries a note that further ones will be skipped, and a limit of 0 logs nothing.
 */
package com.alvero.files;

import com.alvero.logging.Logger;

import java.util.HashSet;

public class ThrottledLogger {
  private final int maxMessages;
  private final HashSet<String> seenMessages = new HashSet<>();

  public ThrottledLogger(int maxMessages) {
    this.maxMessages = maxMessages;
  }

  public synchronized void log(String message) {
    if (maxMessages == Integer.MAX_VALUE) {
      Logger.info(message);
    } else {
      if (seenMessages.size() == maxMessages) return;
      if (!seenMessages.add(message)) return;

      if (seenMessages.size() == maxMessages) {
        // that was the last one
        Logger.info(message + "\n    (further similar messages will be skipped...)");
      } else {
        Logger.info(message);
      }
    }
  }
}
