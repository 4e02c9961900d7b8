/*
 * Writes are collected into one StringBuilder, and endMessage passes the whole text to
 * writeEntireMessage before clearing the buffer for the next message.
 */
package com.alvero.probes.triggers.macros;

public abstract class BufferedWriter extends Writer {
  private final StringBuilder myStringBuilder = new StringBuilder();

  protected BufferedWriter() {}

  @Override
  public final void write(String s) {
    myStringBuilder.append(s);
  }

  @Override
  public final void endMessage() {
    writeEntireMessage(myStringBuilder.toString());
    // If writeEntireMessage throws, this line is skipped and the text stays buffered.
    myStringBuilder.setLength(0);
  }

  public abstract void writeEntireMessage(String s);

}
