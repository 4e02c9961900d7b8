/*
 * Counts open files and the bytes moved through FileInputStream, FileOutputStream and
 * RandomAccessFile by probing their open, close, read and write methods. Each class has a resource
 * counter that receives the object and its file name on open and the object on close. Each also
 * has byte counters fed from read and write return values or arguments. Channel traffic goes
 * through a shared map: when getChannel returns, the channel is mapped to the telemetry of its
 * owner's class. Reads and writes on FileChannelImpl then look the channel up and forward the byte
 * count there. Channels not obtained through a probed getChannel are not counted.
 */
package com.alvero.probes.builtin;

import com.alvero.asserts.Nullable;
import com.alvero.probes.IoCounter;
import com.alvero.probes.MethodPattern;
import com.alvero.probes.Param;
import com.alvero.probes.ResourceCounter;
import com.alvero.probes.ReturnValue;
import com.alvero.probes.This;
import com.alvero.probes.WeakKeyMap;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public final class FilesLW {

  /**
   * All counters are grouped under "Files" and named after the class they track. Each stream gets
   * one byte counter for the direction it moves data, while RandomAccessFile gets both.
   */
  public static final ResourceCounter<FileInputStream> ourFileInputStreams = new ResourceCounter<>("Files", "java.io.FileInputStream");
  public static final IoCounter ourStreamReads = new IoCounter("Files", "java.io.FileInputStream", "Read bytes");
  public static final ResourceCounter<FileOutputStream> ourFileOutputStreams = new ResourceCounter<>("Files", "java.io.FileOutputStream");
  public static final IoCounter ourStreamWrites = new IoCounter("Files", "java.io.FileOutputStream", "Write bytes");

  public static final ResourceCounter<RandomAccessFile> ourResources = new ResourceCounter<>("Files", "java.io.RandomAccessFile");
  public static final IoCounter ourReads = new IoCounter("Files", "java.io.RandomAccessFile", "Read bytes");
  public static final IoCounter ourWrites = new IoCounter("Files", "java.io.RandomAccessFile", "Write bytes");

  public static final class FileChannelsTelemetry {

    /**
     * Routes a channel's byte counts to the counters of the class that created it; each
     * implementation counts only the directions its owner has counters for.
     */
    interface IOTelemetry {
      void onRead(long bytesRead);

      void onWrite(long bytesWritten);
    }

    /**
     * Maps channels to their owner's telemetry. It is shared across threads, so every get and put
     * holds its monitor.
     */
    private static final WeakKeyMap<FileChannel, IOTelemetry> ourFileChannel2Telemetry = new WeakKeyMap<>();

    @SuppressWarnings({"UnusedParameters", "UnnecessaryFullyQualifiedName", "CastToIncompatibleInterface"})
    @MethodPattern({
      "java.io.RandomAccessFile:getChannel()",
      "java.io.FileInputStream:getChannel()",
      "java.io.FileOutputStream:getChannel()"
    })
    public static final class GetChannel_Probe {
      // The patterns only match the three getChannel methods, so an owner that is neither stream
      // type is a RandomAccessFile.
      public static void onReturn(@ReturnValue @Nullable FileChannel fileChannel, @This Object owner) {
        final IOTelemetry t;
        if (owner instanceof FileInputStream) t = FileStreamsTelemetry.ourStreamReadsTelemetry;
        else if (owner instanceof FileOutputStream) t = FileStreamsTelemetry.ourStreamWritesTelemetry;
        else t = RandomAccessFilesTelemetry.ourTelemetry;
        synchronized (ourFileChannel2Telemetry) {
          ourFileChannel2Telemetry.put(fileChannel, t);
        }
      }
    }

    @MethodPattern({
      "sun.nio.ch.FileChannelImpl:write(java.nio.ByteBuffer) int",
      "sun.nio.ch.FileChannelImpl:write(java.nio.ByteBuffer, long) int",
      "sun.nio.ch.FileChannelImpl:write(java.nio.ByteBuffer[], int, int) long"
    })
    public static final class FileChannel_write_Probe {
      // Write counts on a channel with no mapping are dropped.
      public static void onReturn(@ReturnValue long bytesWritten, @This FileChannel fileChannel) {
        final IOTelemetry t;
        synchronized (ourFileChannel2Telemetry) {
          t = ourFileChannel2Telemetry.get(fileChannel);
        }
        if (t != null) t.onWrite(bytesWritten);
      }
    }

    @MethodPattern({
      "sun.nio.ch.FileChannelImpl:read(java.nio.ByteBuffer) int",
      "sun.nio.ch.FileChannelImpl:read(java.nio.ByteBuffer, long) int",
      "sun.nio.ch.FileChannelImpl:read(java.nio.ByteBuffer[], int, int) long"
    })
    public static final class FileChannel_read_Probe {
      // Same lookup for reads: the returned transfer count goes to onRead.
      public static void onReturn(@ReturnValue long bytesRead, @This FileChannel fileChannel) {
        final IOTelemetry t;
        synchronized (ourFileChannel2Telemetry) {
          t = ourFileChannel2Telemetry.get(fileChannel);
        }
        if (t != null) t.onRead(bytesRead);
      }
    }


  }

  public static final class FileStreamsTelemetry {
    /**
     * Input stream channels feed only the read counter; writes reported for them are ignored.
     */
    static final FileChannelsTelemetry.IOTelemetry ourStreamReadsTelemetry = new FileChannelsTelemetry.IOTelemetry() {
      public void onRead(long bytesRead) {
        ourStreamReads.update(bytesRead);
      }

      public void onWrite(long bytesWritten) {
      }
    };

    /**
     * Mirror of the input case: output stream channels feed only the write counter.
     */
    static final FileChannelsTelemetry.IOTelemetry ourStreamWritesTelemetry = new FileChannelsTelemetry.IOTelemetry() {
      public void onRead(long bytesRead) {
      }

      public void onWrite(long bytesWritten) {
        ourStreamWrites.update(bytesWritten);
      }
    };

    @MethodPattern({
      "java.io.FileOutputStream:open(String)",
      "java.io.FileOutputStream:open(String, boolean)",
    })
    public static final class FileOutputStream_open_Probe {
      // Registers the stream with its file name once open returns.
      public static void onReturn(@This FileOutputStream stream, @Param(1) String fileName) {
        ourFileOutputStreams.open(stream, fileName);
      }
    }

    @MethodPattern("java.io.FileOutputStream:close()")
    public static final class FileOutputStream_close_Probe {
      public static void onExit(@This FileOutputStream stream) {
        ourFileOutputStreams.close(stream);
      }
    }

    @MethodPattern("java.io.FileOutputStream:write(byte[])")
    public static final class FileOutputStream_write_array_Probe {
      public static void onReturn(@Param(1) byte[] b) {
        // The whole array is written, so its length is the byte count.
        ourStreamWrites.update(b.length);
      }
    }

    @MethodPattern("java.io.FileOutputStream:write(byte[], int, int)")
    public static final class FileOutputStream_write_arrayRange_Probe {
      /**
       * The third argument is the length, so write(b, 0, 10) counts 10.
       */
      public static void onReturn(@Param(3) int bytesWritten) {
        ourStreamWrites.update(bytesWritten);
      }
    }

    @MethodPattern("java.io.FileOutputStream:write(int)")
    public static final class FileOutputStream_write_Probe {
      /**
       * A single-byte write counts as 1.
       */
      public static void onReturn() {
        ourStreamWrites.update(1);
      }
    }

    @MethodPattern("java.io.FileInputStream:open(String)")
    public static final class FileInputStream_open_Probe {
      public static void onReturn(@This FileInputStream fileInputStream, @Param(1) String fileName) {
        ourFileInputStreams.open(fileInputStream, fileName);
      }
    }

    @MethodPattern("java.io.FileInputStream:close()")
    public static final class FileInputStream_close_Probe {
      public static void onExit(@This FileInputStream fileInputStream) {
        ourFileInputStreams.close(fileInputStream);
      }
    }

    @MethodPattern("java.io.FileInputStream:read()")
    public static final class FileInputStream_read_Probe {
      public static void onReturn(@ReturnValue int returnValue) {
        // read() returns -1 at end of stream, so a returned value in 0..255 counts 1 and -1 counts
        // 0.
        ourStreamReads.update(returnValue >= 0 ? 1 : 0);
      }
    }

    @MethodPattern({
      "java.io.FileInputStream:read(byte[])",
      "java.io.FileInputStream:read(byte[], int, int)"
    })
    public static final class FileInputStream_read_array_Probe {
      public static void onReturn(@ReturnValue int bytesRead) {
        // Counts whatever value the read call returns.
        ourStreamReads.update(bytesRead);
      }
    }
  }

    public static final class RandomAccessFilesTelemetry {
      /**
       * RandomAccessFile channels feed both the read and the write counter.
       */
      static final FileChannelsTelemetry.IOTelemetry ourTelemetry = new FileChannelsTelemetry.IOTelemetry() {
        public void onRead(long bytesRead) {
          ourReads.update(bytesRead);
        }

        public void onWrite(long bytesWritten) {
          ourWrites.update(bytesWritten);
        }
      };


      @MethodPattern("java.io.RandomAccessFile:open(String, int)")
      public static final class RandomAccessFile_open_Probe {
        /**
         * The first argument of open is the file name used to label the resource.
         */
        public static void onReturn(@This RandomAccessFile randomAccessFile, @Param(1) String fileName) {
          ourResources.open(randomAccessFile, fileName);
        }
      }

      @MethodPattern("java.io.RandomAccessFile:close()")
      public static final class RandomAccessFile_close_Probe {
        public static void onExit(@This RandomAccessFile randomAccessFile) {
          ourResources.close(randomAccessFile);
        }
      }

      @MethodPattern("java.io.RandomAccessFile:write(byte[])")
      public static final class RandomAccessFile_write_array_Probe {
        public static void onReturn(@Param(1) byte[] b) {
          ourWrites.update(b.length);
        }
      }

      @MethodPattern("java.io.RandomAccessFile:write(byte[], int, int)")
      public static final class RandomAccessFile_write_arrayRange_Probe {
        public static void onReturn(@Param(3) int bytesWritten) {
          ourWrites.update(bytesWritten);
        }
      }

      @MethodPattern("java.io.RandomAccessFile:writeBytes(String)")
      public static final class RandomAccessFile_writeBytes_Probe {
        public static void onReturn(@Param(1) String s) {
          // writeBytes writes one byte per char, so the string length is the byte count.
          ourWrites.update(s.length());
        }
      }

      @MethodPattern("java.io.RandomAccessFile:writeChars(String)")
      public static final class RandomAccessFile_writeChars_Probe {
        public static void onReturn(@Param(1) String s) {
          // writeChars writes two bytes per char, so "abc" counts 6. The cast to long before
          // multiplying keeps very long strings from overflowing int.
          ourWrites.update(((long) s.length()) * 2);
        }
      }

      @MethodPattern("java.io.RandomAccessFile:write(int)")
      public static final class RandomAccessFile_write_Probe {
        public static void onReturn() {
          // A single-byte write counts as 1.
          ourWrites.update(1);
        }
      }

      @MethodPattern("java.io.RandomAccessFile:read()")
      public static final class RandomAccessFile_read_Probe {
        public static void onReturn(@ReturnValue int returnValue) {
          // As with streams, -1 at end of file counts 0 and any byte counts 1.
          ourReads.update(returnValue >= 0 ? 1 : 0);
        }
      }

      @MethodPattern({
        "java.io.RandomAccessFile:read(byte[])",
        "java.io.RandomAccessFile:read(byte[], int, int)"
      })
      public static final class RandomAccessFile_read_array_Probe {
        public static void onReturn(@ReturnValue int bytesRead) {
          // Counts the value the read call returns as bytes read.
          ourReads.update(bytesRead);
        }
      }
    }

}
