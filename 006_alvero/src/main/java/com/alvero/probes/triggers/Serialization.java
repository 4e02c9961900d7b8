/*
 * Turns trigger objects into one-line text descriptions and back by reflection over their public
 * instance fields. serialize writes the external class name followed by space-separated name=value
 * pairs, escaping each value with quoteTriggerString so it holds no spaces. parse splits a line at
 * its first space, then splits the rest into pairs through getProperties. It finds the candidate
 * class whose external name matches and fills that class's fields through setObjectField. Both
 * directions strip a leading "my" from field names, so they agree on property names.
 */
package com.alvero.probes.triggers;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.Strings;
import com.alvero.util.UnexpectedValueException;
import com.alvero.util.logging.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Serialization {
  @Nullable
  public static <T> T parse(@NotNull @org.jetbrains.annotations.NotNull String description, @NotNull @org.jetbrains.annotations.NotNull ArrayList<? extends Class<? extends T>> classes) {
    String line = description.trim();
    if (line.startsWith("#"))
      return null;

    String actionName;
    String propertiesStr;
    int idx = line.indexOf(' ');
    if (idx == -1) {
      actionName = line;
      propertiesStr = "";
    } else {
      actionName = line.substring(0, idx);
      propertiesStr = line.substring(idx + 1);
    }

    HashMap<String, String> properties = getProperties(propertiesStr);

    for (Class<? extends T> aClass : classes) {
      if (aClass == null)
        continue;
      String shortName = getExternalNameByClass(aClass);
      if (!shortName.equals(actionName))
        continue;


      T newAction;
      try {
        newAction = aClass.newInstance();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }

      for (Field field : aClass.getFields()) {
        field.setAccessible(true);
        int modifiers = field.getModifiers();
        if ((modifiers & Modifier.STATIC) != 0)
          continue;

        String name = field.getName();
        String propertyName = cutIdentifierPrefix(name);
        String value = properties.get(propertyName);
        if (value != null)
          setObjectField(newAction, field, value);
      }

      return newAction;
    }

    Logger.warning("Cannot deserialize; description=" + description);
    return null;
  }

  /**
   * Supports only String, long, int, boolean and Duration fields; any other type throws
   * UnexpectedValueException. Bad numbers propagate as NumberFormatException, and any boolean text
   * other than a case-insensitive "true" sets false.
   */
  public static void setObjectField(Object object, Field field, String value) {
    Class<?> fieldType = field.getType();
    try {
      if (fieldType.equals(String.class)) {
        field.set(object, value);
      } else if (fieldType.equals(Long.TYPE)) {
        field.setLong(object, Long.parseLong(value));
      } else if (fieldType.equals(Integer.TYPE)) {
        field.setInt(object, Integer.parseInt(value));
      } else if (fieldType.equals(Boolean.TYPE)) {
        field.setBoolean(object, Boolean.parseBoolean(value));
      } else if (fieldType.equals(Duration.class)) {
        field.set(object, new Duration(value));
      } else {
        throw new UnexpectedValueException(field);
      }

    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes one line per element, starting with prefix and ending in a newline. TriggerListener
   * passes two spaces so its deserializer reads these lines as actions.
   */
  public static void serialize(StringBuilder result, ArrayList<?> object, String prefix) {
    for (Object o : object) {
      result.append(prefix).append(serialize(o)).append('\n');
    }
  }

  @NotNull
  @org.jetbrains.annotations.NotNull
  public static String serialize(@NotNull @org.jetbrains.annotations.NotNull Object object) {
    Class<?> aClass = object.getClass();

    StringBuilder result = new StringBuilder();
    result.append(getExternalNameByClass(aClass));


    for (Field field : getFields(object)) {
      String name = field.getName();
      String propertyName = cutIdentifierPrefix(name);
      Object value;
      try {
        value = field.get(object);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
      if (value != null) {
        String asString;
        result.append(' ').append(propertyName).append('=');
        if (value instanceof Duration) {
          asString = ((Duration) value).getSerialized();
        } else {
          asString = String.valueOf(value);
        }
        result.append(quoteTriggerString(asString));
      }
    }
    return result.toString();
  }

  @NotNull
  @org.jetbrains.annotations.NotNull
  public static Field[] getFields(@NotNull @org.jetbrains.annotations.NotNull Object object) {
    Class<?> aClass = object.getClass();

    ArrayList<Field> result = new ArrayList<>();

    for (Field field : aClass.getFields()) {
      field.setAccessible(true);
      int modifiers = field.getModifiers();
      if ((modifiers & Modifier.STATIC) != 0)
        continue;
      if ((modifiers & Modifier.PUBLIC) == 0)
        continue;

      result.add(field);
    }
    return result.toArray(new Field[0]);
  }

  @NotNull
  @org.jetbrains.annotations.NotNull
  public static String getExternalNameByClass(@NotNull @org.jetbrains.annotations.NotNull Class<?> aClass) {
    String className = aClass.getName();
    String shortName = className.substring(className.lastIndexOf('.') + 1);
    if (shortName.endsWith("Action")) {
      String s = Strings.cutPostfix(shortName, "Action");
      if (s != null)
        return s;
    } else if (shortName.endsWith("ActionImpl")) {
      String s = Strings.cutPostfix(shortName, "ActionImpl");
      if (s != null)
        return s;
    } else if (shortName.endsWith("ListenerImpl")) {
      String s = Strings.cutPostfix(shortName, "Impl");
      if (s != null)
        return s;
    } else if (shortName != null) {
      return shortName;
    }

    throw new IllegalStateException("Method must not return null");
  }

  @NotNull
  @org.jetbrains.annotations.NotNull
  private static HashMap<String, String> getProperties(@NotNull @org.jetbrains.annotations.NotNull String properties) {
    String[] strings = properties.split(" ");

    HashMap<String, String> result = new HashMap<>();
    for (String s : strings) {
      int idx = s.indexOf('=');
      if (idx != -1) {
        String key = s.substring(0, idx);
        String value = unquoteTriggerString(s.substring(idx + 1));
        result.put(key, value);
      }
    }
    return result;
  }

  /**
   * Maps "myDelay" to "delay"; names without the prefix pass through unchanged.
   */
  private static String cutIdentifierPrefix(String name) {
    if (!name.startsWith("my"))
      return name;
    String noPrefix = name.substring("my".length());
    name = Character.toLowerCase(noPrefix.charAt(0)) + noPrefix.substring(1);
    return name;
  }

  @NotNull
  @org.jetbrains.annotations.NotNull
  private static String quoteTriggerString(@NotNull @org.jetbrains.annotations.NotNull String s) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case ' ':
          result.append("\\s");
          break;
        case '\r':
          result.append("\\r");
          break;
        case '\n':
          result.append("\\n");
          break;
        case '\t':
          result.append("\\t");
          break;
        case '\\':
          result.append("\\\\");
          break;
        default:
          result.append(ch);
      }
    }

    return result.toString();
  }

  @NotNull
  @org.jetbrains.annotations.NotNull
  private static String unquoteTriggerString(@NotNull @org.jetbrains.annotations.NotNull String s) {
    StringBuilder result = new StringBuilder(s.length());
    boolean inQuote = false;
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (inQuote) {
        if (ch == 's') {
          result.append(' ');
        } else if (ch == 't') {
          result.append('\t');
        } else if (ch == 'n') {
          result.append('\n');
        } else if (ch == 'r') {
          result.append('\r');
        } else
          result.append(ch);
        inQuote = false;
      } else {
        if (ch == '\\')
          inQuote = true;
        else
          result.append(ch);
      }
    }
    return result.toString();
  }

  @NotNull
  @org.jetbrains.annotations.NotNull
  public static String serializeListeners(@NotNull @org.jetbrains.annotations.NotNull List<? extends TriggerListener<?>> listeners) {
    StringBuilder result = new StringBuilder(1024);
    for (TriggerListener<?> listener : listeners) {
      result.append(listener.serialize());
    }
    return result.toString();
  }
}
