package com.alvero.util.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.Strings;

import java.io.IOException;

/**
 * String type adapter to serialize/deserialize strings into json format, sanitizing
 * strings with {@link Strings#sanitize} when serializing.
 */
public final class StringSanitizerTypeAdapter extends TypeAdapter<String> {

    @Override
    public String read(@NotNull JsonReader in) throws IOException {
        // Reading leaves the text as it is; only writing sanitizes. A JSON null token yields
        // null.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return in.nextString();
    }

    @Override
    public void write(@NotNull JsonWriter out, @Nullable String value) throws IOException {
        // Passed through sanitize as it is, even when null.
        out.value(Strings.sanitize(value));
    }

}
