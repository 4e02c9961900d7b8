/*
 * Times Cassandra driver requests and reports each one to a single call counter, along with a text
 * description of the request. For the older driver, a synchronous execute or prepare puts a fresh
 * provider in a per-thread slot. The RequestHandler constructor fills that provider with the
 * callback and statement, and the call's own duration is reported on exit. A RequestHandler built
 * outside such a call gets its own provider, stored in a map keyed by callback. The first onSet,
 * onException or onTimeout on that callback then reports the latency the driver passes. For
 * DefaultSession.execute, a description wraps the request and is reported either at once or from a
 * runnable attached to a returned future.
 */
package com.alvero.probes.builtin;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.CallCounter;
import com.alvero.probes.MethodPattern;
import com.alvero.probes.MethodTimeNs;
import com.alvero.probes.Param;
import com.alvero.probes.ReflectionUtil;
import com.alvero.probes.ReturnValue;
import com.alvero.probes.This;
import com.alvero.runtime.AgentNatives;
import com.alvero.util.ObjectRef;
import com.alvero.util.Strings;

import java.util.WeakHashMap;
import java.util.concurrent.Future;

@SuppressWarnings({"UnusedDeclaration", "MismatchedReadAndWriteOfArray"})
public class CassandraLW {

  // getDetail receives the provider objects that this class passes to updateNs and asks them for
  // the text; any other object would fail the cast with ClassCastException.
  public static final CallCounter ourRequests = new CallCounter(null, "NoSQL", "Cassandra requests"){
    @Nullable
    public String getDetail(@NotNull Object detailProvider) {
      DescriptionProvider descriptorProvider = (DescriptionProvider) detailProvider;
      return descriptorProvider.get();
    }
  };

  /* DriverAsync */

  private static final WeakHashMap<Object, DescriptionProviderV2> ourCallback2AsyncProvider = new WeakHashMap<>();

  // Common shape of the two providers, so the counter can ask either one for its description in
  // the same way.
  private interface DescriptionProvider {
    String get();
  }

  // Reports an asynchronous request at most once. Removing the entry means a second result
  // callback for the same handler finds nothing and returns. Handlers built during a synchronous
  // call were never put in the map, so they are ignored here and not counted twice.
  private static void setResults(@NotNull Object callback, long latencyNs) {
    final DescriptionProvider asyncProvider;
    // WeakHashMap is not thread-safe, so every access to it holds its monitor.
    synchronized (ourCallback2AsyncProvider) {
      asyncProvider = ourCallback2AsyncProvider.remove(callback);
    }
    if (asyncProvider == null) {
      return;
    }
    ourRequests.updateNs(latencyNs, asyncProvider);
  }

  /* DriverSync */

  private static final ThreadLocal<DescriptionProviderV2[]> ourTopSynchronousProvider;
  
  static {
    // Each thread gets a one-element array used as a mutable slot, so the probes change slot 0 in
    // place instead of calling ThreadLocal.set.
    ourTopSynchronousProvider = ThreadLocal.withInitial(() -> new DescriptionProviderV2[1]);
  }

  @MethodPattern({
    "com.datastax.driver.core.AbstractSession:execute(com.datastax.driver.core.Statement)",
    "com.datastax.driver.core.AbstractSession:prepare(String)",
    "com.datastax.driver.core.AbstractSession:prepare(com.datastax.driver.core.RegularStatement)"
  })
  public static final class SynchronousOperations {
    // Starts a synchronous call by placing a fresh provider in the slot, where the RequestHandler
    // constructor probe run during the call finds it.
    public static void onEnter() {
      ourTopSynchronousProvider.get()[0] = new DescriptionProviderV2();
    }

    // Reports the whole call time with the provider that the constructor probe filled, then clears
    // the slot. Later handlers built on this thread outside a synchronous call therefore take the
    // asynchronous path.
    public static void onExit(@MethodTimeNs long methodTimeNs) {
      final DescriptionProvider[] providers = ourTopSynchronousProvider.get();
      ourRequests.updateNs(methodTimeNs, providers[0]);
      providers[0] = null;
    }
  }

  /* Request2 */

  @MethodPattern(
    "com.datastax.driver.core.RequestHandler:<init>(*)"
  )
  public static final class RequestInit {
    /**
     * Attaches the second and third constructor arguments to a provider. During a synchronous call
     * the slot's provider is reused and kept out of the map, because onExit reports its time.
     * Otherwise a new provider is registered under the callback for setResults. A null callback is
     * skipped, since nothing could later match it.
     */
    public static void onEnter(@Param(2) Object callback, @Param(3) Object statement) {
      if (callback == null) return;
      DescriptionProviderV2[] providers = ourTopSynchronousProvider.get();
      DescriptionProviderV2 provider = providers[0];
      if (provider == null) {
        provider = new DescriptionProviderV2();
        synchronized (ourCallback2AsyncProvider) {
          ourCallback2AsyncProvider.put(callback, provider);
        }
      }
      provider.myCallback = callback;
      provider.myStatement = statement;
    }
  }

  /* Handler
  void onSet(Connection connection, Message.Response response, ExecutionInfo info, Statement statement, long latency);
  void onSet(Connection connection, Message.Response response, long latency, int retryCount);
  void onException(Connection connection, Exception exception, long latency, int retryCount);
  void onTimeout(Connection connection, long latency, int retryCount);
   */

  @MethodPattern("com.datastax.driver.*:onSet(com.datastax.driver.core.Connection, com.datastax.driver.core.Message$Response, com.datastax.driver.core.ExecutionInfo, com.datastax.driver.core.Statement,long)")
  public static final class onSet5 {
    /**
     * Each result probe passes the handler itself and the latency argument the driver supplies
     * (fifth, third, third and second parameter respectively) to setResults.
     */
    public static void onReturn(@This Object callback, @Param(5) long latencyNs) {
      setResults(callback, latencyNs);
    }
  }

  @MethodPattern("com.datastax.driver.*:onSet(com.datastax.driver.core.Connection, com.datastax.driver.core.Message$Response, long, int)")
  public static final class onSet4 {
    public static void onReturn(@This Object callback, @Param(3) long latencyNs) {
      setResults(callback, latencyNs);
    }
  }

  @MethodPattern("com.datastax.driver.*:onException(com.datastax.driver.core.Connection, java.lang.Exception, long, int)")
  public static final class onException {
    public static void onReturn(@This Object callback, @Param(3) long latencyNs) {
      setResults(callback, latencyNs);
    }
  }

  @MethodPattern("com.datastax.driver.*:onTimeout(com.datastax.driver.core.Connection, long, int)")
  public static final class onTimeout {
    public static void onReturn(@This Object callback, @Param(2) long latencyNs) {
      setResults(callback, latencyNs);
    }
  }

  /* DriverRequest2 */

  private static class DescriptionProviderV2 implements DescriptionProvider {
    /**
     * Filled by RequestInit; get() calls request() on it reflectively.
     */
    public Object myCallback; // Handler
    public Object myStatement;

    @Nullable
    public String get() {
      Object callback = myCallback;
      Object statement = myStatement;
      if (callback == null) return null;

      // The text is built from the handler's request. The name of its enum type field is
      // lower-cased through Cassandra's table or toLowerCase. Then comes the query field for query
      // and prepare, the statement's query string for execute and batch, or nothing. For example,
      // a QUERY type absent from the table becomes "query", giving "query " plus the query text.
      // Any missing piece returns null.
      Object request = ReflectionUtil.callMethod0(callback, "request");

      if (request == null) return null;
      Object type = ReflectionUtil.getFieldValue(request, "type");
      if (!(type instanceof Enum)) return null;

      String typeNameUpperCase = ((Enum)type).name();
      String typeName = Cassandra.ourRequestTypeLowerCase.get(typeNameUpperCase);
      if (typeName == null) typeName = typeNameUpperCase.toLowerCase();

      final String detail;
      if ("query".equals(typeName) || "prepare".equals(typeName)) {
        detail = (String)ReflectionUtil.getFieldValue(request, "query");
      } else if ("execute".equals(typeName) || "batch".equals(typeName)) {
        detail = Cassandra.tryGetQueryString(statement);
      } else {
        detail = "";
      }
      return typeName + " " + detail;
    }
  }

  /* DriverDefaultSessionImpl */

  @MethodPattern("com.datastax.oss.driver.internal.core.session.DefaultSession:execute(*)")
  public static final class DefaultSessionExecute {
    public static void onExit(@Param(1) Object request, @MethodTimeNs long methodTimeNs, @ReturnValue Object result) {
      // A null first argument leaves the call unrecorded.
      if (request == null) return;
      DescriptionProviderV4 descriptionProvider = new DescriptionProviderV4(request);

      if (result instanceof Future) {
        // Rebuilds the call's start on the uptime clock. An exit at 5,000,000 ns after 1,200,000
        // ns of method time gives a start of 3,800,000, so a runnable firing at 9,000,000 reports
        // 5,200,000 ns, which includes the asynchronous wait.
        long startNs = AgentNatives.getUptimeNs() - methodTimeNs;
        Runnable onSuccess = () -> {
          ourRequests.updateNs(AgentNatives.getUptimeNs() - startNs, descriptionProvider);
        };
        // Future results hand the runnable to Cassandra.completableFutureThenRun; all other
        // results are reported with the method time alone.
        Cassandra.completableFutureThenRun(result, onSuccess);
      } else {
        ourRequests.updateNs(methodTimeNs, descriptionProvider);
      }
    }
  }

  private static class DescriptionProviderV4 implements DescriptionProvider {
    @NotNull
    private final Object myRequest;

    public DescriptionProviderV4(@NotNull Object request) { myRequest = request; }

    public String get() {
      ObjectRef<String> detail = new ObjectRef<>();
      // getRequestType returns the type and can store a detail in the ref. The ref is read as
      // nullable and passed through Strings.notNull before being joined with a space.
      String type = Cassandra.getRequestType(myRequest, detail);
      return type + " " + Strings.notNull(detail.getRefNullable());
    }
  }

}
