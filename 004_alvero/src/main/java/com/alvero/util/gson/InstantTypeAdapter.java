package com.alvero.util.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.alvero.TimeConstants;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.DeserializeException;
import com.alvero.util.Strings;

import java.io.IOException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Serialize/Deserialize {@link Instant} objects using the following formats:
 * <ul>
 *     <li>yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'</li>
 *     <li>'!' followed by yyyy-MM-dd HH:mm:ss Z (deserialization only)</li>
 *     <li>epoch milliseconds</li>
 * </ul>
 */
public final class InstantTypeAdapter extends TypeAdapter<Instant> {

    /** {@link DateTimeFormatter} that can serialize {@link Instant} objects to ISO-8601 format. */
    @NotNull
    public static final DateTimeFormatter ISO_8601_UTC =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]X", Locale.US)
                    .withZone(TimeConstants.UTC_ZONE);

    /**
     * {@link DateTimeFormatter} that can serialize {@link Instant} objects to yyyy-MM-dd HH:mm:ss Z format
     * (e.g. 2019-12-12 11:35:01 -0500) in the default time zone.
     */
    @NotNull
    public static final DateTimeFormatter yyyy_MM_dd_time_zone =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z")
                    .withZone(TimeConstants.DEFAULT_ZONE);

    /**
     * Decides whether Instant.EPOCH and JSON null are the same value; EPOCH_AS_NULL writes EPOCH
     * as null and reads null back as EPOCH.
     */
    public static enum EpochPolicy {
        /** epoch value is another valid {@link Instant} of time in the timeline */
        EPOCH_AS_IS,
        /** epoch value should be treated as null reference */
        EPOCH_AS_NULL
    }

    @NotNull
    public static String serialize(@NotNull Instant i) {
        return ISO_8601_UTC.format(i);
    }

    @NotNull
    public static Instant deserialize(@NotNull String str) throws DeserializeException {
        // A trailing 'Z' picks ISO; an empty string makes charAt throw here, so read() rejects it
        // before calling this.
        if (str.charAt(str.length() - 1) == 'Z') { // ISO
            // ISO parse errors come out as DateTimeParseException, not DeserializeException.
            return ISO_8601_UTC.parse(str, ZonedDateTime::from).toInstant();
        } else if (str.charAt(0) == '!') { // local date format prefixed with '!'
            final String formatted = str.substring(1);
            final Instant instant;
            try {
                instant = yyyy_MM_dd_time_zone.parse(formatted, ZonedDateTime::from).toInstant();
            } catch (DateTimeParseException exc) {
                throw new DeserializeException("Invalid date format: " + str);
            }
            return instant;
        } else { // time millis format
            // Text after the first space is ignored, so "1576167301000 x" gives the instant at
            // 1576167301000 ms.
            final int idx = str.indexOf(' ');
            final String msStr = idx != -1 ? str.substring(0, idx) : str;
            final long ms = Strings.parseLong(msStr, -1L);
            // Negative and unparsable values both land here, since -1 is the fallback.
            if (ms < 0) throw new DeserializeException("Invalid date format: " + str);
            return Instant.ofEpochMilli(ms);
        }
    }

    @NotNull
    private EpochPolicy myEpochPolicy = EpochPolicy.EPOCH_AS_NULL;

    @NotNull
    public InstantTypeAdapter setEpochPolicy(@NotNull EpochPolicy policy) {
        myEpochPolicy = policy;
        return this;
    }

    @Override
    public void write(@NotNull JsonWriter out, @Nullable Instant value) throws IOException {
        if (value != null) {
            if (myEpochPolicy == EpochPolicy.EPOCH_AS_NULL && value.equals(Instant.EPOCH)) {
                final boolean serializeNulls = out.getSerializeNulls();
                // Null has to be written even when the writer skips nulls, or the EPOCH value
                // would vanish from the output and not survive a round trip.
                out.setSerializeNulls(true);
                out.nullValue();
                out.setSerializeNulls(serializeNulls); // revert
            } else {
                out.value(serialize(value));
            }
        } else {
            out.nullValue();
        }
    }

    @Override
    public Instant read(@NotNull JsonReader in) throws IOException {
        final JsonToken t = in.peek();
        if (t == JsonToken.NULL) {
            in.nextNull();
            // With EPOCH_AS_NULL, null reads back as EPOCH, matching what write produces.
            return myEpochPolicy == EpochPolicy.EPOCH_AS_NULL ? Instant.EPOCH : null;
        } else {
            String str = in.nextString();
            if (str.isEmpty()) throw new DeserializeException("Cannot read j.t.Instant from empty string");
            return deserialize(str);
        }
    }
}
