/*
 * Builds events as JSON text, one line per event, and passes each finished event to a Storage that
 * may be absent. A subclass supplies the uptime stamped on every event. The writer keeps the
 * storage and a root id, taken from that storage at construction, which runEvent uses as the id of
 * its run event. Callers get an Event from pointEvent, startEvent, modifyEvent or endEvent, fill
 * it with chained append, begin and end calls, then call flush. flush closes the event, adds the
 * id, cause and error fields, and hands the event to writeEvent. Storage failures are logged and
 * swallowed; with no storage, or after close, events are dropped.
 */
package com.alvero.probes.youmonitor;

import com.alvero.ProductProperties;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.Properties;
import com.alvero.util.Strings;
import com.alvero.util.logging.Logger;

import java.util.Map;

public abstract class EventWriterBase {
  /**
   * Null when local storage could not be created, or after close. Every method here that uses it
   * checks for null first, then drops the event or yields an empty string.
   */
  @Nullable
  protected Storage myStorage;
  /**
   * Taken once, at construction. It is empty when there is no storage.
   */
  @NotNull
  public final String myRootCause;

  /**
   * If LocalStorage cannot be created, the writer has no storage and does not throw, so all later
   * events are dropped.
   */
  public EventWriterBase(@Nullable final String repository, @Nullable final String session) {
    this(createLocalStorage(repository, session));
  }

  @Nullable
  private static LocalStorage createLocalStorage(@Nullable final String repository, @Nullable final String session) {
    // A null or empty repository is logged as an error, and no construction is attempted.
    if (Strings.isNullOrEmpty(repository)) {
      Logger.error("Cannot create local storage: repository path is empty");
      return null;
    }
    try {
      return new LocalStorage(repository, session);
    } catch (final Throwable t) {
      Logger.message("Cannot create local storage", t);
      return null;
    }
  }

  public EventWriterBase(@Nullable final Storage storage) {
    myStorage = storage;
    // myStorage must be assigned before this call, because nextEventId reads it.
    myRootCause = nextEventId();
  }

  protected final void runEvent(@Nullable final String cause, final long pid, @NotNull final String[] arguments,
                                @NotNull final String hostName, @NotNull final String hostId,
                                @NotNull final Map<?, ?> environment, @NotNull final Map<?, ?> properties) {
    // Each beginObject is closed by its own endObject before flush, since flush closes only the
    // object opened for the event type.
    pointEvent("run")
      .setCause(cause)
      .setId(myRootCause)
      .append("logVersion", 20170609L)
      .append("startTime", System.currentTimeMillis())
      .beginObject("process")
        .append("pid", pid)
        .appendArray("cmd", arguments)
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
        .append("agentVersion", ProductProperties.APP_VERSION_AS_3_NUMBERS)
        .appendMap("properties", properties)
        .appendArray("vmArguments", "")
        .append("classpath", "")
        .append("bootClasspath", "")
        .append("systemClasspath", "")
      .endObject()
    .flush();
  }

  /**
   * Any Throwable from storage is only logged, so a failing write never reaches the code that
   * flushed the event.
   */
  final void writeEvent(@NotNull final Event event) {
    if (myStorage == null) return;
    try {
      myStorage.write(event);
    } catch (final Throwable t) {
      Logger.error("Write event failed", t);
    }
  }

  /**
   * Only LocalStorage has its output stream closed; any other storage is just detached. Afterwards
   * events are dropped, and the session and log ids read as empty.
   */
  public void close() {
    if (myStorage instanceof LocalStorage) ((LocalStorage) myStorage).closeOutputStream();
    myStorage = null;
  }

  protected abstract long getUptime();

  @NotNull
  public String getSession() {
    // Empty without storage. A null id from storage throws IllegalStateException instead of being
    // returned.
    final String id = myStorage == null ? "" : myStorage.getSessionId();
    if (id == null) { throw new IllegalStateException("Method must not return null"); }
    return id;
  }

  @NotNull
  public String getLogId() {
    final String id = myStorage == null ? "" : myStorage.getLogId();
    if (id == null) { throw new IllegalStateException("Method must not return null"); }
    return id;
  }

  private static int getThreadId() {
    // The cast keeps only the low 32 bits of the long thread id for the t field.
    return (int) Thread.currentThread().getId();
  }

  /**
   * The tag letter becomes the key of the uptime field: p for point, m for modify, s for start and
   * e for end events.
   */
  @NotNull
  public final Event pointEvent(@NotNull final String eventType) {
    return new Event("p", eventType);
  }

  @NotNull
  public final Event modifyEvent(@NotNull final String eventType, @Nullable final Throwable error) {
    // A null error records nothing, because setError ignores null arguments.
    return new Event("m", eventType).setError(null, error);
  }

  @NotNull
  public final Event startEvent(@NotNull final String eventType) {
    return new Event("s", eventType);
  }

  @NotNull
  public final Event endEvent(@NotNull final String eventType) {
    return new Event("e", eventType);
  }

  @NotNull
  public final Event endEvent(@NotNull final String eventType, @Nullable final Throwable error) {
    return new Event("e", eventType).setError(null, error);
  }

  // Strips the log id prefix so that written ids stay short
  @NotNull
  private String getShortEventId(@NotNull final String eventId) {
    // Without storage the id is returned whole, and getLogId is never called.
    if (myStorage == null) return eventId;
    final String result = Strings.cutPrefix(eventId, getLogId());
    if (result == null) { throw new IllegalStateException("Method must not return null"); }
    return result;
  }

  @NotNull
  public final String nextEventId() {
    // Each call asks storage for an id. Without storage it returns an empty string, which flush
    // treats as no id and leaves out.
    return myStorage == null ? "" : myStorage.getEventId();
  }

  /**
   * Accumulates one JSON object in builder. Containers are closed only by the caller's own end
   * calls and by flush.
   */
  public final class Event {
    @NotNull final String tag;
    @NotNull final String type;
    @NotNull final StringBuilder builder;
    
    /**
     * Set after every value and after a container closes, and cleared when one opens, so the first
     * member of each object or array gets no leading comma.
     */
    boolean addComma;
    @Nullable private String eventId;
    @Nullable private String cause;
    /**
     * Recorded by setError and written by flush. When both this and errorMessage are set, the
     * message text written is errorMessage and this exception is written alongside it.
     */
    private Throwable errorException;
    private String errorMessage;

    private Event(@NotNull final String tag, @NotNull final String type) {
      this.tag = tag;
      this.type = type;
      // Opens the outer object, writes the uptime and thread id, then opens an object keyed by the
      // event type for the caller's fields. A point event named run thus starts as
      // {"p":uptime,"t":thread,"run":{.
      builder = new StringBuilder("{");
      append(tag, getUptime());
      append("t", getThreadId());
      beginObject(type);
    }

    public final void flush() {
      // Closes the type object so that id, cause and error go into the outer object.
      endObject();
      if (!Strings.isNullOrEmpty(eventId)) {
        append("id", getShortEventId(eventId));
      }
      if (!Strings.isNullOrEmpty(cause)) {
        append("cause", getShortEventId(cause));
      }
      final Throwable e = errorException;
      final String m = errorMessage;
      // With only an exception set, its message, which may be null, is passed through
      // Strings.notNull.
      if (m != null || e != null) {
        appendError("error", Strings.notNull(m != null ? m : e.getMessage()), e);
      }
      // The outer object is closed and followed by a newline before the event is handed on.
      builder.append("}\n");
      writeEvent(this);
    }

    @NotNull
    public final Event appendError(@Nullable String name, @NotNull final String message, @Nullable final Throwable e) {
      beginObject(name);
      append("message", message);
      if (e != null) {
        append("exception", e);
      }
      return endObject();
    }

    protected final void appendName(@Nullable final String name) {
      // A null name writes no key; array elements are written this way. The comma still follows
      // addComma.
      if (addComma) builder.append(",");
      if (name != null) {
        builder.append("\"").append(Strings.escapeJson(name)).append("\":");
      }
    }

    @NotNull
    public final Event append(@Nullable final String name, long value) {
      appendName(name);
      builder.append(value);
      addComma = true;
      return this;
    }

    @NotNull
    public final Event append(@Nullable final String name, boolean value) {
      appendName(name);
      builder.append(value);
      addComma = true;
      return this;
    }

    @NotNull
    public final Event append(@Nullable final String name, @Nullable final String value) {
      // A null value is skipped entirely, key included, and addComma is left unchanged.
      if (value != null) {
        appendName(name);
        builder.append("\"").append(Strings.escapeJson(value)).append("\"");
        addComma = true;
      }
      return this;
    }

    @NotNull
    public final Event appendArray(@Nullable final String name, @NotNull final String... values) {
      beginArray(name);
      for (final String item : values) {
        // Null items are replaced with the text null and written as a quoted string, not as a JSON
        // null.
        append(null, Strings.notNull(item, "null"));
      }
      return endArray();
    }

    @NotNull
    public final Event appendMap(@Nullable final String name, @NotNull final Map<?, ?> map) {
      beginObject(name);
      for (final Map.Entry<?, ?> entry : map.entrySet()) {
        final Object first = entry.getKey();
        // Entries with non-String keys are skipped, and non-String values become the quoted text
        // null. For example, a:"x", 1:"y", b:5 is written as {"a":"x","b":"null"}.
        if (!(first instanceof String)) continue;
        final Object second = entry.getValue();
        append((String) first, second instanceof String ? (String) second : "null");
      }
      return endObject();
    }

    @NotNull
    public final Event beginObject(@Nullable final String name) {
      appendName(name);
      builder.append("{");
      addComma = false;
      return this;
    }

    @NotNull
    public final Event endObject() {
      builder.append("}");
      // Setting the flag makes the next sibling after the closed container get its separating
      // comma.
      addComma = true;
      return this;
    }

    @NotNull
    public final Event beginArray(@Nullable final String name) {
      appendName(name);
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

    @NotNull
    public final Event append(@Nullable final String name, final Throwable e) {
      beginObject(name);
      append("class", e.getClass().getName());
      // A null message is omitted, because the String overload skips null values.
      append("message", e.getMessage());
      append("stack", e.getStackTrace());
      final Throwable cause = e.getCause();
      // The cause is written nested under the cause key, recursing down the chain; a cause that is
      // the throwable itself is not repeated.
      if (cause != null && cause != e) {
        append("cause", cause);
      }
      return endObject();
    }

    @NotNull
    public final Event append(@Nullable final String name, final StackTraceElement[] stackFrames) {
      return append(name, stackFrames, 0);
    }

    @NotNull
    public final Event append(@Nullable final String name, final StackTraceElement[] stackFrames, final int from) {
      beginArray(name);
      // Frames before from are skipped; if from is at or beyond the length, the array is empty.
      for (int i = from; i < stackFrames.length; i++) {
        final StackTraceElement element = stackFrames[i];
        beginObject(null);
        append("class", element.getClassName());
        append("method", element.getMethodName());
        append("file", element.getFileName());
        final int lineNumber = element.getLineNumber();
        // Only positive line numbers are written; StackTraceElement reports a negative number when
        // the line is unknown.
        if (lineNumber > 0) {
          append("line", lineNumber);
        }
        if (element.isNativeMethod()) {
          append("native", true);
        }
        endObject();
      }
      return endArray();
    }

    @NotNull
    public final Event setError(@Nullable final String message, @Nullable final Throwable e) {
      // Null arguments leave earlier values in place, so calls can set or replace but never clear.
      if (message != null) { this.errorMessage = message; }
      if (e != null) { this.errorException = e; }
      return this; 
    }
    
    @NotNull public Event setId(@Nullable final String eventId) { this.eventId = eventId; return this; }
    @NotNull public Event setCause(@Nullable final String cause) { this.cause = cause; return this; }

    @Nullable public String getEventId() { return eventId; }
    @NotNull public EventWriterBase getWriter() { return EventWriterBase.this; }
    /**
     * Starts a new end event with this event's type and id, linking the two. The caller still has
     * to fill it and flush it.
     */
    @NotNull public Event end() {
      final Event e = EventWriterBase.this.endEvent(type);
      e.setId(eventId);
      return e;
    }
  }
}
