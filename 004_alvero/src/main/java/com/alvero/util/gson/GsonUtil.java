/*
 * Offers shared Gson configuration and helpers for reading JSON properties with fallbacks, for
 * binding JSON to generic lists, sets and maps, for mapping enum constants to and from their
 * serialized names, and for turning plain Java object trees, such as parsed YAML, into Gson
 * elements. Generic binding works by passing Gson a hand-built ParameterizedType, either
 * MapOfSomething or CollectionOfSomething, so it learns the element types that erasure would
 * otherwise hide. The enum helpers all route through getSerializedName, and the YAML helpers build
 * a JsonElement tree first and only then bind it. No mutable state is kept, so the methods can be
 * called in any order.
 */
package com.alvero.util.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.Strings;

import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class GsonUtil {

    @NotNull
    public static final Gson GSON = GsonUtil.newPrettyBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create();

    @NotNull
    public static GsonBuilder newPrettyBuilder() {
        return new GsonBuilder()
                .disableHtmlEscaping()
                .setPrettyPrinting();
    }

    /**
     * A missing key and an explicit JSON null both yield defaultValue. Any other element goes to
     * getAsInt, so a string such as "12" becomes 12, while a value that cannot be read as an int
     * is left to Gson to reject.
     */
    public static int getIntProperty(@NotNull JsonObject obj, @NotNull String propertyName, int defaultValue) {
        final JsonElement element = obj.get(propertyName);
        return element != null && !element.isJsonNull() ? element.getAsInt() : defaultValue;
    }

    public static long getLongProperty(@NotNull JsonObject obj, @NotNull String propertyName, long defaultValue) {
        final JsonElement element = obj.get(propertyName);
        return element != null && !element.isJsonNull() ? element.getAsLong() : defaultValue;
    }

    @Nullable
    public static String getStringProperty(@NotNull JsonObject obj, @NotNull String propertyName) {
        final JsonElement element = obj.get(propertyName);
        return element != null && !element.isJsonNull() ? element.getAsString() : null;
    }

    /**
     * A missing or JSON-null property reaches Asserts.requireNotNull as null, so this variant is
     * for properties the caller requires to be present.
     */
    @NotNull
    public static String getStringPropertyNotNull(@NotNull JsonObject obj, @NotNull String propertyName) {
        return Asserts.requireNotNull(getStringProperty(obj, propertyName));
    }

    @NotNull
    public static String getStringProperty(@NotNull JsonObject obj, @NotNull String propertyName, @NotNull String defaultValue) {
        return Strings.notNull(getStringProperty(obj, propertyName), defaultValue);
    }

    /**
     * The caller chooses the concrete list class. For example, ArrayList.class with Foo.class
     * makes Gson bind to ArrayList<Foo>, so each element becomes a Foo rather than a generic tree
     * map.
     */
    @NotNull
    public static <CollectionType extends List<?>, ElementType> List<ElementType> deserializeList(
            @NotNull Gson gson,
            @NotNull String jsonStr,
            @NotNull Class<CollectionType> collectionType,
            @NotNull Class<ElementType> elementType) {
        return gson.fromJson(jsonStr, new CollectionOfSomething<>(collectionType, elementType));
    }

    @NotNull
    public static <CollectionType extends List<?>, ElementType> List<ElementType> deserializeList(
            @NotNull Gson gson,
            @NotNull JsonElement element,
            @NotNull Class<CollectionType> collectionType,
            @NotNull Class<ElementType> elementType) {
        return gson.fromJson(element, new CollectionOfSomething<>(collectionType, elementType));
    }

    /**
     * Only the key and value classes are passed. The raw type is always Map, so Gson chooses its
     * own default Map implementation for the result.
     */
    @NotNull
    public static <KeyType, ValueType> Map<KeyType, ValueType> deserializeMap(
            @NotNull Gson gson,
            @NotNull String jsonStr,
            @NotNull Class<KeyType> keyClass,
            @NotNull Class<ValueType> valueClass) {
        return gson.fromJson(jsonStr, new MapOfSomething(keyClass, valueClass));
    }

    @NotNull
    public static <KeyType, ValueType> Map<KeyType, ValueType> deserializeMap(
            @NotNull Gson gson,
            @NotNull JsonElement element,
            @NotNull Class<KeyType> keyClass,
            @NotNull Class<ValueType> valueClass) {
        return gson.fromJson(element, new MapOfSomething(keyClass, valueClass));
    }

    @NotNull
    public static <KeyType, ValueType> Map<KeyType, ValueType> deserializeMap(
            @NotNull Gson gson,
            @NotNull Reader reader,
            @NotNull Class<KeyType> keyClass,
            @NotNull Class<ValueType> valueClass) {
        return gson.fromJson(reader, new MapOfSomething(keyClass, valueClass));
    }

    @NotNull
    public static <CollectionType extends Set<?>, ElementType> Set<ElementType> deserializeSet(
            @NotNull Gson gson,
            @NotNull String jsonStr,
            @NotNull Class<CollectionType> collectionType,
            @NotNull Class<ElementType> elementType) {
        return gson.fromJson(jsonStr, new CollectionOfSomething<>(collectionType, elementType));
    }

    @NotNull
    public static <K extends Enum<?>> String serializeEnum(@NotNull K value) {
        final String serializedName = getSerializedName(value);
        return serializedName != null ? serializedName : value.name();
    }

    /**
     * @throws IllegalArgumentException if the value is not found
     */
    @NotNull
    public static <K extends Enum<?>, T extends Class<? extends K>>
    K deserializeEnum(@NotNull String value, @NotNull T type) throws IllegalArgumentException {
        final K val = deserializeEnumNullable(value, type);
        if (val == null) {
            throw new IllegalArgumentException("Cannot deserialize value=" + value);
        }
        return val;
    }

    /**
     * @return {@code defaultValue} if the value is not found
     */
    @NotNull
    public static <K extends Enum<?>, T extends Class<? extends K>> K deserializeEnum(
            @Nullable String value,
            @NotNull T type,
            @NotNull K defaultValue) {
        final K val = deserializeEnumNullable(value, type);
        return val != null ? val : defaultValue;
    }

    /**
     * Constants are checked in declaration order, and the first match wins. An annotated constant
     * matches only its annotation value. For example, FOO annotated "foo" matches "foo" but not
     * "FOO", and alternate names in the annotation are never consulted. A null input returns null
     * without scanning.
     */
    @Nullable
    public static <K extends Enum<?>, T extends Class<? extends K>> K deserializeEnumNullable(
            @Nullable String value,
            @NotNull T type) {
        if (value == null) return null;
        for (K constant : type.getEnumConstants()) {
            final String _serializedName = getSerializedName(constant);
            if (_serializedName != null) {
                if (Objects.equals(_serializedName, value)) {
                    return constant;
                }
            } else {
                if (Objects.equals(constant.name(), value)) {
                    return constant;
                }
            }
        }
        return null;
    }

    /**
     * Each enum constant is a public static field named after the constant, so getField finds it.
     * Because getField also searches superclasses, this works even when a constant with a body has
     * an anonymous subclass as its class. The checked NoSuchFieldException is rethrown unchecked.
     */
    @Nullable
    public static <T extends Enum<?>> String getSerializedName(@NotNull T constant) {
        try {
            final Field field = constant.getClass().getField(constant.name());
            final SerializedName annotation = field.getAnnotation(SerializedName.class);
            return annotation != null ? annotation.value() : null;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    @NotNull
    public static JsonElement wrapYamlObject(@Nullable Object o) {
        if (o == null) return JsonNull.INSTANCE;
        if (o instanceof Collection) {
            Collection<?> collection = (Collection<?>) o;
            JsonArray array = new JsonArray();
            for (Object childObj : collection) {
                array.add(wrapYamlObject(childObj));
            }
            return array;
        } else if (o.getClass().isArray()) {
            JsonArray array = new JsonArray();
            // java.lang.reflect.Array is used so that primitive arrays such as int[] are handled
            // too, since they cannot be cast to Object[].
            for (int i = 0, length = Array.getLength(o); i < length; i++) {
                array.add(wrapYamlObject(Array.get(o, i)));
            }
            return array;
        } else if (o instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) o;
            JsonObject jsonObject = new JsonObject();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys are stringified, so a null key becomes "null". When two keys stringify to
                // the same text, the later entry replaces the earlier one in the JsonObject.
                final String name = String.valueOf(entry.getKey());
                final Object value = entry.getValue();
                jsonObject.add(name, wrapYamlObject(value));
            }
            return jsonObject;
        } else if (o instanceof String) {
            return new JsonPrimitive((String) o);
        } else if (o instanceof Number) {
            return new JsonPrimitive((Number) o);
        } else if (o instanceof Character) {
            return new JsonPrimitive((Character) o);
        } else if (o instanceof Boolean) {
            return new JsonPrimitive((Boolean) o);
        }
        return new JsonPrimitive(String.valueOf(o));
    }

    @NotNull
    public static <T> T parseYamlObject(@NotNull Gson gson, @NotNull Class<T> aClass, @NotNull Object o) {
        final JsonElement element = wrapYamlObject(o);
        return gson.fromJson(element, aClass);
    }

    public static boolean isValidJson(@Nullable String str) {
        // A null, empty or whitespace-only string is reported invalid before any parsing is
        // attempted. Any Throwable raised while parsing also counts as invalid.
        if (str == null || str.trim().isEmpty()) return false;
        try {
            JsonParser.parseString(str);
            return true;
        } catch (Throwable exc) {
            return false;
        }
    }

    /**
     * Presents Map<K, V> to Gson as a parameterized type. The owner type is null because Map is
     * not a nested type.
     */
    private static final class MapOfSomething implements ParameterizedType {
        @NotNull
        private final Class<?> myKeyClass;
        @NotNull
        private final Class<?> myValueClass;

        public MapOfSomething(@NotNull Class<?> keyClass, @NotNull Class<?> valueClass) {
            this.myKeyClass = keyClass;
            this.myValueClass = valueClass;
        }

        @Override
        @NotNull
        public Type[] getActualTypeArguments() {
            return new Type[]{myKeyClass, myValueClass};
        }

        @Override
        @NotNull
        public Type getRawType() {
            return Map.class;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }
    }

    /**
     * The raw type is the caller's concrete collection class, and that class has exactly one type
     * argument, the element type. For example, HashSet.class with Bar.class describes
     * HashSet<Bar>.
     */
    private static final class CollectionOfSomething<CollectionType extends Collection<?>, ElementType>
            implements ParameterizedType {
        @NotNull
        private final Class<?> myCollectionType;
        @NotNull
        private final Class<?> myElementType;

        public CollectionOfSomething(@NotNull Class<CollectionType> collectionType, @NotNull Class<ElementType> elementType) {
            myCollectionType = collectionType;
            myElementType = elementType;
        }

        @Override
        @NotNull
        public Type[] getActualTypeArguments() {
            return new Type[]{myElementType};
        }

        @Override
        @NotNull
        public Type getRawType() {
            return myCollectionType;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }
    }
}
