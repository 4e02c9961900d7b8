/*
 * Builds monitoring events as single-line JSON objects and hands each finished one to a Storage,
 * which may be absent. The factory methods create an Event tagged "p", "s", "m" or "e"; callers
 * chain appends onto it and call flush, which closes the JSON and passes the event to writeEvent.
 * With no storage every write is dropped and ids come back empty, so a writer built from a bad
 * repository path stays usable but silent. Subclasses supply the uptime stamped on each event.
 */
package com.alvero.probes.youmonitor;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.Properties;
import com.alvero.util.Strings;
import com.alvero.util.logging.Logger;

import java.util.Map;

public abstract class EventWriterBase {
  /**
   * Null when local storage could not be created or after close; every method checks it before
   * use.
   */
  @Nullable
  protected Storage myStorage;
  /**
   * Event id taken once at construction and used as the id of the run record; empty when there is
   * no storage.
   */
  @NotNull
  public final String myRootCause;

  /**
   * A missing or failing local storage yields a writer with null storage instead of an exception.
   */
  public EventWriterBase(@Nullable String repository, @Nullable String session) {
    this(createLocalStorage(repository, session));
  }

  @Nullable
  private static LocalStorage createLocalStorage(@Nullable String repository, @Nullable String session) {
    if (Strings.isNullOrEmpty(repository)) {
      Logger.error("Cannot create local storage: repository path is empty");
      return null;
    }

    // Any Throwable from the LocalStorage constructor is caught and logged, so building the writer
    // does not fail here.
    try {
      return new LocalStorage(repository, session);
    } catch (Throwable t) {
      Logger.message("Cannot create local storage", t);
      return null;
    }
  }

  public EventWriterBase(@Nullable Storage storage) {
    myStorage = storage;
    myRootCause = nextEventId();
  }

  /**
   * The root "run" record is given myRootCause as its own id and the passed cause.
   */
  protected final void runEvent(
      @Nullable String cause,
      long pid,
      @NotNull String[] cmd,
      @NotNull String hostName,
      @NotNull String hostId,
      @NotNull Map<?,?> environment,
      @NotNull Map<?,?> javaProperties
  ) {
    // Written as a point event whose id is myRootCause, so later events of the session can name it
    // as their cause.
    pointEvent("run")
        .setCause(cause)
        .setId(myRootCause)
        .append("logVersion", 20170609L)
        .append("startTime", System.currentTimeMillis())
        .beginObject("process")
        .append("pid", pid)
        .appendArray("cmd", cmd)
        .append("user", Properties.user_name.value())
        .appendMap("environment", environment)
        .endObject()
        .beginObject("system")
        .append("hostName", hostName)
        .append("hostId", hostId)
        .append("os", Properties.os_name.value(""))
        .append("osVersion", Properties.os_version.value(""))
        .append("arch", Properties.os_arch.value(""))
        .append("cpuCount", Runtime.getRuntime().availableProcessors())
        .endObject()
        .beginObject("java")
        .append("agentVersion", "2026.3.176")
        .appendMap("properties", javaProperties)
        .appendArray("vmArguments", "")
        .append("classpath", "")
        .append("bootClasspath", "")
        .append("systemClasspath", "")
        .endObject()
        .flush();
  }

  /**
   * Drops the event when there is no storage; a failure inside Storage.write is logged rather than
   * thrown, so a flush does not break the monitored code.
   */
  final void writeEvent(@NotNull Event event) {
    if (myStorage == null) return;
    try {
      myStorage.write(event);
    } catch (Throwable t) {
      Logger.error("Write event failed", t);
    }
  }

  /**
   * Closes the output stream only for LocalStorage, then clears the storage so later events are
   * dropped and the session and log ids read as empty.
   */
  public void close() {
    if (myStorage instanceof LocalStorage) {
      ((LocalStorage)myStorage).closeOutputStream();
    }
    myStorage = null;
  }

  protected abstract long getUptime();

  @NotNull
  public String getSession() {
    return myStorage == null ? "" : myStorage.getSessionId();
  }

  @NotNull
  public String getLogId() {
    return myStorage == null ? "" : myStorage.getLogId();
  }

  /**
   * The long thread id is narrowed to int, so ids above the int range wrap.
   */
  private static int getThreadId() {
    return (int)Thread.currentThread().getId();
  }

  @NotNull
  public final Event pointEvent(@NotNull String type) {
    return new Event("p", type);
  }

  /**
   * The message is left null so that flush takes it from the throwable's getMessage.
   */
  @NotNull
  public final Event modifyEvent(@NotNull String type, @Nullable Throwable error) {
    return new Event("m", type).setError(null, error);
  }

  @NotNull
  public final Event startEvent(@NotNull String type) {
    return new Event("s", type);
  }

  @NotNull
  public final Event endEvent(@NotNull String type) {
    return new Event("e", type);
  }

  @NotNull
  public final Event endEvent(@NotNull String type, @Nullable Throwable error) {
    return new Event("e", type).setError(null, error);
  }

  /**
   * Ids written into events have the log id cut off through Strings.cutPrefix; without storage
   * there is no log id and the id is returned as is.
   */
  @NotNull
  private String getShortEventId(@NotNull String id) {
    if (myStorage == null) return id;
    return Strings.cutPrefix(id, getLogId());
  }

  @NotNull
  public final String nextEventId() {
    return myStorage != null ? myStorage.getEventId() : "";
  }

  /**
   * One JSON line under construction. addComma records whether the last thing written was a value,
   * so appendName knows to emit a separator; it is false right after an opening brace or bracket.
   * Nested objects and arrays must be closed before flush, which closes only the payload object
   * and the outer one.
   */
  public final class Event {
    @NotNull final String tag;
    @NotNull final String type;
    @NotNull final StringBuilder builder;
    boolean addComma;

    private String errorMessage;
    private Throwable errorException;

    @Nullable
    private String eventId;

    @Nullable
    private String cause;

    /**
     * Opens the outer object and the payload object named by type, e.g. pointEvent("run") with
     * uptime 1500 on thread 7 starts {"p":1500,"t":7,"run":{ and leaves addComma false for the
     * first payload field.
     */
    private Event(@NotNull String tag, @NotNull String type) {
      this.tag = tag;
      this.type = type;
      builder = new StringBuilder("{");
      append(tag, getUptime());
      append("t", getThreadId());
      beginObject(type);
    }

    /**
     * Closes the payload, then appends id, cause and error as its siblings and the final brace
     * with a newline, e.g. {"p":1500,"t":7,"run":{...},"id":"42"}, before handing the event to
     * writeEvent.
     */
    public final void flush() {
      endObject();
      if (!Strings.isNullOrEmpty(eventId)) append("id", getShortEventId(eventId));
      if (!Strings.isNullOrEmpty(cause)) append("cause", getShortEventId(cause));

      Throwable error = errorException;
      String message = errorMessage;
      // An explicit message wins over the exception's own message; the error object is written
      // when either is set.
      if (message != null || error != null) {
        appendError("error", Strings.notNull(message != null ? message : error.getMessage()), error);
      }
      builder.append("}\n");
      writeEvent(this);
    }

    @NotNull
    public final Event appendError(@Nullable String errorName, @NotNull String errorMessage, @Nullable Throwable error) {
      beginObject(errorName);
      append("message", errorMessage);
      if (error != null) append("exception", error);
      endObject();
      return this;
    }

    /**
     * A null name writes no key, which is how array elements and stack frames are emitted.
     */
    protected final void appendName(@Nullable String name) {
      if (addComma) {
        builder.append(",");
      }

      if (name != null) {
        builder.append("\"").append(Strings.escapeJson(name)).append("\":");
      }
    }

    @NotNull
    public final Event append(@Nullable String name, long value) {
      appendName(name);
      builder.append(value);
      addComma = true;
      return this;
    }

    @NotNull
    public final Event append(@Nullable String name, boolean value) {
      appendName(name);
      builder.append(value);
      addComma = true;
      return this;
    }

    /**
     * A null value writes nothing at all, not even the key, so optional fields simply disappear
     * from the line.
     */
    @NotNull
    public final Event append(@Nullable String name, @Nullable String value) {
      if (value != null) {
        appendName(name);
        builder.append("\"").append(Strings.escapeJson(value)).append("\"");
        addComma = true;
      }
      return this;
    }

    @NotNull
    public final Event appendArray(@Nullable String name, @NotNull String... values) {
      beginArray(name);
      for (String value : values) {
        append(null, Strings.notNull(value, "null"));
      }
      endArray();
      return this;
    }

    /**
     * Only entries with String keys are written; any value that is not a String, including null,
     * becomes the text "null".
     */
    @NotNull
    public final Event appendMap(@Nullable String name, @NotNull Map<?,?> map) {
      beginObject(name);
      for (Map.Entry<?,?> entry : map.entrySet()) {
        Object key = entry.getKey();
        if (!(key instanceof String)) continue;

        Object value = entry.getValue();
        append((String)key, value instanceof String ? (String)value : "null");
      }
      endObject();
      return this;
    }

    /**
     * Resets addComma so the first member inside the new object gets no leading comma.
     */
    @NotNull
    public final Event beginObject(@Nullable String objectName) {
      appendName(objectName);
      builder.append("{");
      addComma = false;
      return this;
    }

    @NotNull
    public final Event endObject() {
      builder.append("}");
      addComma = true;
      return this;
    }

    @NotNull
    public final Event beginArray(@Nullable String arrayName) {
      appendName(arrayName);
      builder.append("[");
      addComma = false;
      return this;
    }

    @NotNull
    public final Event endArray() {
      builder.append("]");
      addComma = true;
      return this;
    }

    /**
     * Writes class, message and stack, then recurses into the cause chain as a nested object named
     * cause; a cause that is the throwable itself is not followed.
     */
    @NotNull
    public final Event append(@Nullable String exceptionName, Throwable error) {
      beginObject(exceptionName);
        append("class", error.getClass().getName());
        append("message", error.getMessage());
        append("stack", error.getStackTrace());
        Throwable cause = error.getCause();
        if (cause != null && cause != error) {
          append("cause", cause);
        }
      endObject();
      return this;
    }

    @NotNull
    public final Event append(@Nullable String name, StackTraceElement[] stackTrace) {
      return append(name, stackTrace, 0);
    }

    /**
     * Frames before index skip are left out; line is written only when positive and native only
     * when true, so unknown lines and ordinary frames add no fields.
     */
    @NotNull
    public final Event append(@Nullable String name, StackTraceElement[] stackTrace, int skip) {
      beginArray(name);

      for (int i = skip; i < stackTrace.length; i++) {
        StackTraceElement element = stackTrace[i];

        beginObject(null);
          append("class", element.getClassName());
          append("method", element.getMethodName());
          append("file", element.getFileName());

          int line = element.getLineNumber();
          if (line > 0) {
            append("line", line);
          }

          if (element.isNativeMethod()) {
            append("native", true);
          }
        endObject();
      }
      endArray();
      return this;
    }

    /**
     * Null arguments keep any earlier value, so a message and an exception can be set in separate
     * calls.
     */
    @NotNull
    public final Event setError(@Nullable String errorMessage, @Nullable Throwable error) {
      if (errorMessage != null) {
        this.errorMessage = errorMessage;
      }

      if (error != null) {
        errorException = error;
      }

      return this;
    }

    @NotNull
    public Event setId(@Nullable String eventId) {
      this.eventId = eventId;
      return this;
    }

    @NotNull
    public Event setCause(@Nullable String cause) {
      this.cause = cause;
      return this;
    }

    @Nullable
    public String getEventId() {
      return eventId;
    }

    @NotNull
    public EventWriterBase getWriter() {
      return EventWriterBase.this;
    }

    /**
     * Returns a new, unflushed end event of the same type carrying this event's id; the caller
     * still has to flush it.
     */
    @NotNull
    public Event end() {
      return endEvent(type).setId(eventId);
    }
  }
}
