/*
 * Invokes methods and reads or writes fields by name through JniMethod and JniField handles. Every
 * failure becomes a null or zero result, with an optional report to a CallStatus. Each public
 * entry point gets its handle from getJniMethod or getJniField. These consult a static per-class
 * cache keyed by the member string. On a miss they build the handle and store it even when
 * construction threw, as an ObjectRef holding null, so a later lookup of a missing member returns
 * null at once and reports a "not found (cached)" failure instead of retrying.
 */
package com.alvero.probes;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.runtime.JniField;
import com.alvero.runtime.JniMethod;
import com.alvero.util.ObjectRef;

import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectionUtilImpl {

  /**
   * Method handles per class and member string; an ObjectRef holding null records a lookup that
   * failed.
   */
  @NotNull private static final MemberIdCache<ObjectRef<JniMethod>> ourClass2methodId = new MemberIdCache<>();
  @NotNull private static final MemberIdCache<ObjectRef<JniField<?>>> ourClass2fieldId = new MemberIdCache<>();
  /**
   * Splits a method name from its signature in the member string, as in "size:()I".
   */
  public static final String SIG_SEP = ":";
  public static final String OBJECT_SIG = "Ljava/lang/Object;";
  public static final String STRING_SIG = "Ljava/lang/String;";

  @Nullable
  public static Object callMethod0(@NotNull Class<?> aClass, @Nullable Object object, @NotNull String methodName, @Nullable CallStatus callStatus) {
    try {
      JniMethod method = getJniMethod(aClass, object == null, methodName, callStatus);
      return method != null ? method.invoke(object) : null;
    } catch (Throwable e) {
      if (callStatus != null) callStatus.fail(e);
      return null;
    }
  }

  @Nullable
  public static Object callMethod0(@NotNull Object object, @NotNull String methodName, @Nullable CallStatus callStatus) {
    return callMethod0(object.getClass(), object, methodName, callStatus);
  }

  @Nullable
  public static Object callMethod0(@NotNull Object object, @NotNull String methodName) {
    return callMethod0(object, methodName, null);
  }

  @Nullable
  public static Object callMethod1(@NotNull Class<?> aClass, @Nullable Object object, @NotNull String methodNameAndSignature, @Nullable Object arg1, @Nullable CallStatus callStatus) {
    try {
      JniMethod method = getJniMethod(aClass, object == null, methodNameAndSignature, callStatus);
      return method != null ? method.invoke(object, arg1) : null;
    } catch (Throwable e) {
      if (callStatus != null) callStatus.fail(e);
      return null;
    }
  }

  @Nullable
  public static <T> T getFieldValue(@NotNull Object object, @NotNull String fieldName) {
    return getFieldValue(object.getClass(), object, fieldName, null);
  }

  @Nullable
  public static <T, ReturnValue> ReturnValue getFieldValue(@NotNull Class<? extends T> aClass, @Nullable T object, @NotNull String fieldName, @Nullable CallStatus callStatus) {
    JniField<T> field = getJniField(aClass, fieldName, callStatus);
    if (field == null) return null;
    try {
      return field.get(object);
    } catch (Throwable e) {
      if (callStatus != null) callStatus.fail(e);
      return null;
    }
  }

  public static <T> void setFieldObjectValue(@NotNull Class<? extends T> aClass, @Nullable T object, @NotNull String fieldName, @Nullable Object value, @Nullable CallStatus callStatus) {
    JniField<T> field = getJniField(aClass, fieldName, callStatus);
    if (field == null) return;
    try {
      field.set(object, value);
    } catch (Throwable e) {
      if (callStatus != null) callStatus.fail(e);
    }
  }

  /**
   * Returns 0 on any failure, so a real 0 can be told from a failure only through callStatus.
   */
  public static <T> long getFieldPrimValue(@NotNull Class<? extends T> aClass, @Nullable T object, @NotNull String fieldName, @Nullable CallStatus callStatus) {
    JniField<T> field = getJniField(aClass, fieldName, callStatus);
    if (field == null) return 0;
    try {
      return field.getPrimitive(object);
    } catch (Throwable e) {
      if (callStatus != null) callStatus.fail(e);
      return 0;
    }
  }

  @Nullable
  private static JniMethod getJniMethod(@NotNull Class<?> aClass, boolean isStatic, @NotNull String nameAndSignature, @Nullable CallStatus callStatus) {
    MemberIdCache<ObjectRef<JniMethod>> map = ourClass2methodId;
    ObjectRef<JniMethod> cached = map.get(aClass, nameAndSignature);
    if (cached != null) {
      if (callStatus != null && cached.isNull()) {
        callStatus.fail("method not found (cached)");
      }
      return cached.getRefNullable();
    }
    JniMethod method = null;
    int sign_index = nameAndSignature.indexOf(SIG_SEP);
    try {
      if (sign_index < 0) {
        method = new JniMethod(aClass, nameAndSignature);
      } else {
        String methodName = nameAndSignature.substring(0, sign_index);
        String methodSignature = nameAndSignature.substring(sign_index + SIG_SEP.length());
        method = new JniMethod(aClass, methodName, methodSignature, isStatic);
      }
    } catch (Throwable e) {
      if (callStatus != null) callStatus.fail(e);
    }
    // A null method is stored too, so a failed lookup is not repeated. Two threads missing
    // together may both build a handle, and the later put wins.
    map.put(aClass, nameAndSignature, new ObjectRef<>(method));
    return method;
  }

  @Nullable
  private static <T> JniField<T> getJniField(@NotNull Class<? extends T> aClass, @NotNull String fieldName, @Nullable CallStatus callStatus) {
    MemberIdCache<ObjectRef<JniField<?>>> map = ourClass2fieldId;
    ObjectRef<JniField<?>> cached = map.get(aClass, fieldName);
    if (cached != null) {
      if (callStatus != null && cached.isNull()) {
        callStatus.fail("field not found (cached)");
      }
      //noinspection unchecked
      return (JniField<T>)cached.getRefNullable();
    }
    JniField<T> field = null;
    try {
      field = new JniField<>(aClass, fieldName);
    } catch (Throwable e) {
      if (callStatus != null) callStatus.fail(e);
    }
    map.put(aClass, fieldName, new ObjectRef<>(field));
    return field;
  }


  private static class MemberIdCache<T> {
    /**
     * Weak keys let a class's entry go once the Class is otherwise unreachable. WeakHashMap is not
     * thread-safe, hence the synchronized getLastMap, while each inner ConcurrentHashMap is used
     * outside that lock.
     */
    private final WeakHashMap<Class<?>, ConcurrentHashMap<String, T>> myClass2Info = new WeakHashMap<>();

    @Nullable
    T get(@NotNull Class<?> aClass, @NotNull String nameAndSignature) {
      ConcurrentHashMap<String, T> last_map = getLastMap(aClass);
      return last_map.get(nameAndSignature);
    }

    void put(@NotNull Class<?> aClass, @NotNull String key, T value) {
      ConcurrentHashMap<String, T> last_map = getLastMap(aClass);
      last_map.put(key, value);
    }

    @NotNull
    private synchronized ConcurrentHashMap<String, T> getLastMap(@NotNull Class<?> aClass) {
      ConcurrentHashMap<String, T> result = myClass2Info.get(aClass);
      if (result == null) {
        result = new ConcurrentHashMap<>();
        myClass2Info.put(aClass, result);
      }
      return result;
    }
  }

  /**
   * Per-thread variant: each thread owns its maps, so plain HashMaps need no locking.
   */
  private static class MemberIdCache_TLS<T> {
    private final ThreadLocal<WeakHashMap<Class<?>, HashMap<String, T>>> myClass2Info = ThreadLocal.withInitial(WeakHashMap::new);

    @Nullable
    T get(@NotNull Class<?> aClass, @NotNull String nameAndSignature) {
      HashMap<String, T> last_map = getLastMap(aClass);
      return last_map.get(nameAndSignature);
    }

    void put(@NotNull Class<?> aClass, @NotNull String key, T value) {
      HashMap<String, T> last_map = getLastMap(aClass);
      last_map.put(key, value);
    }

    @NotNull
    private HashMap<String, T> getLastMap(@NotNull Class<?> aClass) {
      WeakHashMap<Class<?>, HashMap<String, T>> map = myClass2Info.get();
      return map.computeIfAbsent(aClass, k -> new HashMap<>());
    }
  }
}
