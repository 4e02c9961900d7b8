/*
 * Reads and sets the HeapDumpOnOutOfMemoryError VM option and writes heap dumps by invoking the
 * HotSpot diagnostic MBean by name on the platform MBean server. A static flag starts true. It is
 * cleared by a failed get or set call, or by an option value other than "true" or "false". Once it
 * is cleared, getStatus returns UNSUPPORTED and enable does nothing. dumpHeap neither checks nor
 * changes the flag.
 */
package com.alvero.oome;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;

public final class OomeDumper {
  @NotNull
  private static final String OBJECT_NAME = "com.sun.management:type=HotSpotDiagnostic";
  @NotNull
  private static final String OPTION_HEAP_DUMP_ON_OOM = "HeapDumpOnOutOfMemoryError";
  /**
   * Cleared by getStatus, getVMOption and setVMOption; nothing here sets it back to true.
   */
  private static boolean ourBeanExists = true;

  /*
   * Returns UNSUPPORTED if the diagnostic bean is unavailable or reports an unexpected value.
   */
  @NotNull
  public static OomeDumperStatus getStatus() {
    if (!ourBeanExists) return OomeDumperStatus.UNSUPPORTED;

    String value = getVMOption(OPTION_HEAP_DUMP_ON_OOM);
    if ("true".equals(value)) return OomeDumperStatus.ON;
    if ("false".equals(value)) return OomeDumperStatus.OFF;
    // A null from a failed read also reaches this point, so a failure and an unexpected value both
    // disable later calls.
    ourBeanExists = false;
    return OomeDumperStatus.UNSUPPORTED;
  }

  public static void enable() {
    if (!ourBeanExists) return;

    // Failures are swallowed inside setVMOption; a caller sees them only when a later getStatus
    // returns UNSUPPORTED.
    setVMOption(OPTION_HEAP_DUMP_ON_OOM, "true");
  }

  @Nullable
  private static String getVMOption(String optionName) {
    try {
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      CompositeDataSupport optionCompositeData = (CompositeDataSupport) server
        .invoke(new ObjectName(OBJECT_NAME),
                "getVMOption",
                new Object[] {optionName},
                new String[] {String.class.getName()}
        );
      // The option comes back as composite data whose "value" item holds the setting as a string.
      return (String) optionCompositeData.get("value");
    }
    catch (Throwable t) {
      // Catching Throwable means a missing bean, a bad cast or an error all clear the flag and
      // return null rather than propagating.
      ourBeanExists = false;
      return null;
    }
  }

  private static void setVMOption(String optionName, String value) {
    try {
      ObjectName intf = new ObjectName(OBJECT_NAME);
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      server
        .invoke(intf,
                "setVMOption",
                new Object[] {
                  optionName,
                  value,
                },
                new String[]{String.class.getName(), String.class.getName()}
        );
    }
    catch (Throwable t) {
      ourBeanExists = false;
    }
  }

  public static void dumpHeap(@NotNull String aTargetPath) throws Exception {
    // The dump first goes to a sibling path, e.g. target "heap.hprof" gives
    // "heap.hprof.mirror.hprof".
    String tempPath = aTargetPath + ".mirror.hprof";
    ObjectName intf = new ObjectName(OBJECT_NAME);
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    try {
      // Passing false for dumpHeap's live parameter dumps all objects, not only reachable ones.
      server
        .invoke(intf, "dumpHeap", new Object[]{tempPath, Boolean.FALSE}, new String[] {String.class.getName(), boolean.class.getName()});

    } finally {
      // Runs even when invoke throws, so any temp file it left is still moved to the target; if
      // the move throws, that exception replaces the one from invoke.
      File createdTempFile = new File(tempPath);

      // If no temp file was created, nothing is moved and the target path is left untouched.
      if (createdTempFile.exists()) {
        File targetFile = new File(aTargetPath);

        // The dump is written to a temporary file first and then atomically moved to the target path
        Files.move(createdTempFile.toPath(), targetFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
      }
    }
  }
}
