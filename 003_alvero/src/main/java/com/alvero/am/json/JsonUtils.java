/*
 * Gson helpers for reading and building JSON. The shared GSON instance pretty-prints, skips HTML
 * escaping and handles only fields marked @Expose. Enum constants are named by their
 * @SerializedName value when they have one, and by their Java name otherwise; getEnumName and
 * findEnumConstant apply that rule in both directions. The generic parse methods hand Gson a
 * hand-built ParameterizedType, so elements, keys and values are read as the requested classes.
 * toJsonElement turns plain Java object graphs into Gson trees, which convertObject then binds to
 * a target class.
 */
package com.alvero.am.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.alvero.files.Assertions;

import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JsonUtils {
    /**
     * Each call returns a new builder, so a caller can add settings without changing GSON.
     */
    @NotNull
    public static GsonBuilder createGsonBuilder() {
        return new GsonBuilder().disableHtmlEscaping().setPrettyPrinting();
    }

    @NotNull
    public static final Gson GSON = createGsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @NotNull
    public static <K extends Enum<?>> String getEnumName(@NotNull final K e) {
        final String value = getSerializedName(e);
        return value != null ? value : e.name();
    }

    /**
     * A missing member or JSON null gives defaultValue. Any other element goes through Gson's
     * getAsInt, which throws if the element can't be read as a number.
     */
    public static int getInt(@NotNull JsonObject object, @NotNull String name, int defaultValue) {
        final JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? defaultValue : element.getAsInt();
    }

    public static long getLong(@NotNull JsonObject object, @NotNull String name, long defaultValue) {
        final JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? defaultValue : element.getAsLong();
    }

    /**
     * Missing or JSON null gives null. A numeric primitive comes back as its text, so {"n": 5}
     * gives "5".
     */
    @Nullable
    public static String getString(@NotNull JsonObject object, @NotNull String name) {
        final JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * A missing member or JSON null goes to Assertions.fail.
     */
    @NotNull
    public static String getRequiredString(@NotNull JsonObject object, @NotNull String name) {
        final String value = getString(object, name);
        if (value == null) Assertions.fail();
        return value;
    }

    /**
     * collectionClass becomes the raw type and elementClass its single type argument. As a result,
     * parseList(gson, "[1,2]", ArrayList.class, Integer.class) reads each element as an Integer.
     */
    @NotNull
    public static <CollectionType extends List<?>, ElementType> List<ElementType> parseList(@NotNull Gson gson,
                                                                                            @NotNull String json,
                                                                                            @NotNull Class<CollectionType> collectionClass,
                                                                                            @NotNull Class<ElementType> elementClass) {
        return gson.fromJson(
                json,
                new ParameterizedCollectionType<CollectionType, ElementType>(collectionClass, elementClass)
        );
    }

    /**
     * The type passed to Gson always has Map as its raw type, with keyClass and valueClass as
     * arguments. Gson therefore picks the concrete map class and converts each key to keyClass.
     */
    @NotNull
    public static <KeyType, ValueType> Map<KeyType, ValueType> parseMap(@NotNull Gson gson,
                                                                        @NotNull String json,
                                                                        @NotNull Class<KeyType> keyClass,
                                                                        @NotNull Class<ValueType> valueClass) {
        return gson.fromJson(
                json,
                new ParameterizedMapType(keyClass, valueClass)
        );
    }

    /**
     * Same type handling as parseMap, but reads an already parsed tree.
     */
    @NotNull
    public static <KeyType, ValueType> Map<KeyType, ValueType> parseMapFromElement(@NotNull Gson gson,
                                                                                   @NotNull JsonElement element,
                                                                                   @NotNull Class<KeyType> keyClass,
                                                                                   @NotNull Class<ValueType> valueClass) {
        return gson.fromJson(
                element,
                new ParameterizedMapType(keyClass, valueClass)
        );
    }

    /**
     * Same type handling as parseMap, but reads from the reader's current position.
     */
    @NotNull
    public static <KeyType, ValueType> Map<KeyType, ValueType> parseMapFromReader(@NotNull Gson gson,
                                                                                  @NotNull Reader reader,
                                                                                  @NotNull Class<KeyType> keyClass,
                                                                                  @NotNull Class<ValueType> valueClass) {
        return gson.fromJson(
                reader,
                new ParameterizedMapType(keyClass, valueClass)
        );
    }

    /**
     * Builds the same collection type as parseList, with a Set as the raw class.
     */
    @NotNull
    public static <CollectionType extends Set<?>, ElementType> Set<ElementType> parseSet(@NotNull Gson gson,
                                                                                         @NotNull String json,
                                                                                         @NotNull Class<CollectionType> collectionClass,
                                                                                         @NotNull Class<ElementType> elementClass) {
        return gson.fromJson(
                json,
                new ParameterizedCollectionType<CollectionType, ElementType>(collectionClass, elementClass)
        );
    }

    /**
     * When findEnumConstant finds no match, this throws IllegalArgumentException naming the value.
     */
    @NotNull
    public static <K extends Enum<?>, T extends Class<? extends K>> K parseEnum(@NotNull String value,
                                                                                @NotNull T enumClass) {
        K choice = findEnumConstant(value, enumClass);
        if (choice == null) throw new IllegalArgumentException("Cannot deserialize value=" + value);
        return choice;
    }

    /**
     * A null or unmatched value returns defaultValue.
     */
    @NotNull
    public static <K extends Enum<?>, T extends Class<? extends K>> K parseEnumOrDefault(@Nullable String value,
                                                                                         @NotNull T enumClass,
                                                                                         @NotNull K defaultValue) {
        K parsed = findEnumConstant(value, enumClass);
        if (parsed == null) parsed = defaultValue;
        return parsed;
    }

    @Nullable
    public static <K extends Enum<?>, T extends Class<? extends K>> K findEnumConstant(@Nullable String value,
                                                                                       @NotNull T enumClass) {
        if (value == null) return null;
        for (final K e : enumClass.getEnumConstants()) {
            final String name = getSerializedName(e);
            if (name != null) {
                if (name.equals(value)) {
                    return e;
                }
            } else {
                if (e.name().equals(value)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Reads the annotation from the public field that has the constant's name. getField also
     * searches superclasses, so a constant with its own class body still resolves.
     * NoSuchFieldException is rethrown unchecked.
     */
    @Nullable
    public static <T extends Enum<?>> String getSerializedName(@NotNull T enumValue) {
        try {
            final SerializedName annotation = enumValue.getClass().getField(enumValue.name()).getAnnotation(SerializedName.class);
            return annotation != null ? annotation.value() : null;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks run in a fixed order: null, Collection, array, Map, then primitives, with anything
     * else stored as String.valueOf. Elements and map values are converted recursively. Map keys
     * become String.valueOf(key), so a null key turns into "null". Example: a map {1 -> [true,
     * 'x']} becomes {"1":[true,"x"]}, with the character stored as the string "x".
     */
    @NotNull
    public static JsonElement toJsonElement(@Nullable Object object) {
        if (object == null) {
            return JsonNull.INSTANCE;
        } else if (object instanceof Collection) {
            final Collection<?> collection = (Collection<?>) object;
            final JsonArray jsonArray = new JsonArray();
            for (final Object element : collection) {
                jsonArray.add(toJsonElement(element));
            }
            return jsonArray;
        } else if (object.getClass().isArray()) {
            final JsonArray jsonArray = new JsonArray();
            for (int i = 0, length = Array.getLength(object); i < length; i++) {
                jsonArray.add(toJsonElement(Array.get(object, i)));
            }
            return jsonArray;
        } else if (object instanceof Map) {
            final Map<?, ?> map = (Map<?, ?>) object;
            final JsonObject jsonObject = new JsonObject();
            for (final Map.Entry<?, ?> entry : map.entrySet()) {
                jsonObject.add(String.valueOf(entry.getKey()), toJsonElement(entry.getValue()));
            }
            return jsonObject;
        } else if (object instanceof String) {
            return new JsonPrimitive((String) object);
        } else if (object instanceof Number) {
            return new JsonPrimitive((Number) object);
        } else if (object instanceof Character) {
            return new JsonPrimitive((Character) object);
        } else if (object instanceof Boolean) {
            return new JsonPrimitive((Boolean) object);
        }
        return new JsonPrimitive(String.valueOf(object));
    }

    @NotNull
    public static <T> T convertObject(@NotNull Gson gson, @NotNull Class<T> targetClass, @NotNull Object object) {
        return gson.fromJson(toJsonElement(object), targetClass);
    }

    /**
     * Null or blank input gives false without parsing. Any Throwable thrown by the parser also
     * gives false.
     */
    public static boolean isValidJson(@Nullable String jsonString) {
        if (jsonString != null && !jsonString.trim().isEmpty()) {
            try {
                JsonParser.parseString(jsonString);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Describes Collection<Element> to Gson. The type parameters only check at compile time that
     * the two classes fit together.
     */
    private static final class ParameterizedCollectionType<CollectionType extends Collection<?>, ElementType> implements
            ParameterizedType {
        @NotNull
        private final Class<?> rawCollectionClass;

        @NotNull
        private final Class<?> elementClass;

        public ParameterizedCollectionType(@NotNull Class<CollectionType> rawCollectionClass, @NotNull Class<ElementType> elementClass) {
            this.rawCollectionClass = rawCollectionClass;
            this.elementClass = elementClass;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{elementClass};
        }

        @Override
        public Type getRawType() {
            return rawCollectionClass;
        }

        /**
         * Null marks the type as top-level rather than nested in another type.
         */
        @Override
        public Type getOwnerType() {
            return null;
        }
    }

    /**
     * Describes Map<Key, Value> to Gson, always with Map as the raw type.
     */
    private static final class ParameterizedMapType implements ParameterizedType {
        @NotNull
        private final Class<?> keyClass;

        @NotNull
        private final Class<?> valueClass;

        public ParameterizedMapType(@NotNull Class<?> keyClass, @NotNull Class<?> valueClass) {
            super();
            this.keyClass = keyClass;
            this.valueClass = valueClass;
        }

        /**
         * Key first, then value, matching the order of Map's type parameters.
         */
        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{
                    keyClass,
                    valueClass,
            };
        }

        @Override
        public Type getRawType() {
            return Map.class;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }
    }
}
