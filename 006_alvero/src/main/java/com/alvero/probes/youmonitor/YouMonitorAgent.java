/*
 * Its init does nothing but call EventWriter.getInstance() and discard the result.
 */
package com.alvero.probes.youmonitor;

/**
 * Entry point.
 */
public class YouMonitorAgent {
  public static void init() {
    EventWriter.getInstance();
  }
}
