package com.alvero.probes.builtin;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.ReflectionUtil;
import com.alvero.util.ObjectRef;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;

/**
 * Helpers for {@link CassandraLW}: read request types and query strings from DataStax Java
 * driver objects (versions 2/3 and 4) by reflection, and hook the completion of asynchronous
 * results. Never throws: anything unexpected gives an empty string.
 */
public final class Cassandra {
  // Request type enum names of driver 2/3 (Message.Request.Type) mapped to the names the probe
  // reports, so known types need no toLowerCase() per event.
  public static final Map<String, String> ourRequestTypeLowerCase;

  static {
    final Map<String, String> map = new HashMap<>();
    for (String type : new String[]{"STARTUP", "CREDENTIALS", "OPTIONS", "QUERY", "PREPARE", "EXECUTE", "REGISTER", "BATCH", "AUTH_RESPONSE"}) {
      map.put(type, type.toLowerCase());
    }
    // Read-only, so the shared map can't change after class init.
    ourRequestTypeLowerCase = Collections.unmodifiableMap(map);
  }

  private static final String V4_PACKAGE = "com.datastax.oss.driver.api.core.cql.";

  private Cassandra() {
  }

  // Driver 2/3 statement: RegularStatement.getQueryString(), BoundStatement.preparedStatement()
  // .getQueryString(), or the distinct query strings of a BatchStatement joined by "; ".
  @NotNull
  public static String tryGetQueryString(@Nullable Object statement) {
    try {
      // A null statement gives an empty string, and so does a batch element that is null.
      if (statement == null) return "";
      final Object query = ReflectionUtil.callMethod0(statement, "getQueryString");
      // A String result means a plain statement; any other result falls through to the bound and
      // batch forms.
      if (query instanceof String) return (String) query;
      final Object prepared = ReflectionUtil.callMethod0(statement, "preparedStatement");
      // A bound statement reports the query of the statement it was prepared from.
      if (prepared != null) return tryGetQueryString(prepared);
      final Object statements = ReflectionUtil.callMethod0(statement, "getStatements");
      if (statements instanceof Iterable) {
        // LinkedHashSet drops repeated queries but keeps first-seen order, so A, B, A gives "A;
        // B".
        final Set<String> queries = new LinkedHashSet<>();
        for (Object s : (Iterable<?>) statements) queries.add(tryGetQueryString(s));
        return String.join("; ", queries);
      }
    } catch (Throwable ignored) {
    }
    return "";
  }

  // Runs onSuccess when a CompletionStage completes normally. Other futures can't be observed
  // without blocking, so onSuccess runs right away and the request is counted with the time the
  // call itself took.
  public static void completableFutureThenRun(@NotNull Object result, @NotNull Runnable onSuccess) {
    try {
      // thenRun skips onSuccess when the stage completes exceptionally, so a failed request never
      // triggers it.
      if (result instanceof CompletionStage) {
        ((CompletionStage<?>) result).thenRun(onSuccess);
      } else {
        onSuccess.run();
      }
    } catch (Throwable ignored) {
    }
  }

  // Driver 4 request: "batch", "execute" (bound statement), "query" (simple statement) or
  // "prepare"; the query text goes to detail. Other requests give "request" and no detail.
  @NotNull
  public static String getRequestType(@NotNull Object request, @NotNull ObjectRef<String> detail) {
    try {
      final Class<?> aClass = request.getClass();
      // The batch check runs first. The Iterable guard keeps the cast from throwing when a class
      // has the name but can't be iterated.
      if (isInstance(aClass, V4_PACKAGE + "BatchStatement") && request instanceof Iterable) {
        final Set<String> queries = new LinkedHashSet<>();
        for (Object statement : (Iterable<?>) request) queries.add(getQueryV4(statement));
        detail.setRef(String.join("; ", queries));
        return "batch";
      }
      // Checks run in this order and the first match wins.
      final String type = isInstance(aClass, V4_PACKAGE + "BoundStatement") ? "execute"
          : isInstance(aClass, V4_PACKAGE + "SimpleStatement") ? "query"
          : isInstance(aClass, V4_PACKAGE + "PrepareRequest") ? "prepare"
          : null;
      if (type == null) return "request";
      detail.setRef(getQueryV4(request));
      return type;
    } catch (Throwable t) {
      return "request";
    }
  }

  // SimpleStatement and PrepareRequest have getQuery(); a BoundStatement takes it from its
  // PreparedStatement.
  @NotNull
  private static String getQueryV4(@Nullable Object statement) {
    if (statement == null) return "";
    // A null result here means a bound statement, so the query is taken through
    // getPreparedStatement.
    Object query = ReflectionUtil.callMethod0(statement, "getQuery");
    if (query == null) {
      final Object prepared = ReflectionUtil.callMethod0(statement, "getPreparedStatement");
      query = prepared == null ? null : ReflectionUtil.callMethod0(prepared, "getQuery");
    }
    return query instanceof String ? (String) query : "";
  }

  // True if aClass, a superclass, or any interface they implement has the given name.
  private static boolean isInstance(@Nullable Class<?> aClass, @NotNull String name) {
    // Walks the superclass chain and recurses into each interface, matching by name. This class
    // therefore holds no compile-time reference to the driver.
    for (Class<?> c = aClass; c != null; c = c.getSuperclass()) {
      if (c.getName().equals(name)) return true;
      for (Class<?> i : c.getInterfaces()) {
        if (isInstance(i, name)) return true;
      }
    }
    return false;
  }
}
