package com.alvero.probes.builtin;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.ReflectionUtil;

import java.util.Collection;
import java.util.Map;

/**
 * Builds the detail text of HBase requests for {@link HBaseLW}, reading the HBase client objects
 * (tables, table names, operations, column descriptors) by reflection. Never throws: anything
 * unexpected gives an empty string.
 */
public final class HBase {
    // Longer byte arrays, such as big binary row keys, are cut to keep event details short.
    private static final int MAX_BYTES_SHOWN = 100;

    private HBase() {
    }

    // For a Put, Delete, Append or Increment: table="t1" row="r1" columns=2, where columns is the
    // number of cells the operation carries.
    @NotNull
    public static String getOperationDetail(@Nullable Object table, @Nullable Object operation) {
        try {
            // A null operation gives an empty string. A null table still yields table="".
            if (operation == null) return "";
            // getFamilyCellMap is the HBase 0.96+ name; older clients only have getFamilyMap.
            Object families = ReflectionUtil.callMethod0(operation, "getFamilyCellMap");
            if (families == null) families = ReflectionUtil.callMethod0(operation, "getFamilyMap");
            int columns = 0;
            if (families instanceof Map) {
                for (Object cells : ((Map<?, ?>) families).values()) {
                    // A family's cells may arrive as a Collection or as a Map; anything else adds
                    // nothing. Families of 2 and 1 cells give columns=3.
                    if (cells instanceof Collection) columns += ((Collection<?>) cells).size();
                    else if (cells instanceof Map) columns += ((Map<?, ?>) cells).size();
                }
            }
            // A row that is not a byte[] prints as row="".
            return "table=\"" + table2str(table) + "\" row=\"" + bytes2str(ReflectionUtil.callMethod0(operation, "getRow"))
                    + "\" columns=" + columns;
        } catch (Throwable t) {
            return "";
        }
    }

    // For a Get: table="t1" row="r1" families=1; for a Scan: table="t1" startRow="a" stopRow="b",
    // leaving out unbounded (empty) start and stop rows.
    @NotNull
    public static String getQueryDetail(@Nullable Object table, @Nullable Object query) {
        try {
            if (query == null) return "";
            // The table always comes first, even when it is empty.
            final StringBuilder result = new StringBuilder("table=\"").append(table2str(table)).append('"');
            final Object row = ReflectionUtil.callMethod0(query, "getRow");
            // A query with a byte[] row is handled as a Get. Any other query goes the start and
            // stop row way.
            if (row instanceof byte[]) {
                result.append(" row=\"").append(bytes2str(row)).append('"');
                // A Get with no families reads the whole row, so the count is left out.
                final Object families = ReflectionUtil.callMethod0(query, "getFamilyMap");
                if (families instanceof Map && !((Map<?, ?>) families).isEmpty()) {
                    result.append(" families=").append(((Map<?, ?>) families).size());
                }
            } else {
                appendRow(result, "startRow", ReflectionUtil.callMethod0(query, "getStartRow"));
                appendRow(result, "stopRow", ReflectionUtil.callMethod0(query, "getStopRow"));
            }
            return result.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    private static void appendRow(@NotNull StringBuilder result, @NotNull String name, @Nullable Object row) {
        // An empty array means an unbounded start or stop, so the attribute is left out.
        if (row instanceof byte[] && ((byte[]) row).length > 0) {
            result.append(' ').append(name).append("=\"").append(bytes2str(row)).append('"');
        }
    }

    // Accepts a table (HTable: getName() gives a TableName, getTableName() a byte[] in old
    // clients), a TableName (getName() gives its byte[] name), a byte[] or a String.
    @NotNull
    public static String table2str(@Nullable Object table) {
        try {
            if (table == null) return "";
            if (table instanceof String) return (String) table;
            if (table instanceof byte[]) return bytes2str(table);
            // getName is tried first. An old HTable gives its byte[] name only through
            // getTableName.
            Object name = ReflectionUtil.callMethod0(table, "getName");
            if (name == null) name = ReflectionUtil.callMethod0(table, "getTableName");
            if (name == null) return "";
            if (name instanceof byte[]) return bytes2str(name);
            // A TableName prints through getNameAsString; any other object falls back to
            // String.valueOf.
            final Object str = ReflectionUtil.callMethod0(name, "getNameAsString");
            return str instanceof String ? (String) str : String.valueOf(name);
        } catch (Throwable t) {
            return "";
        }
    }

    // The family name of a ColumnFamilyDescriptor or HColumnDescriptor.
    @NotNull
    public static String columnDescriptor2str(@Nullable Object column) {
        try {
            if (column == null) return "";
            // getNameAsString is tried first, and the byte[] from getName is the fallback.
            final Object name = ReflectionUtil.callMethod0(column, "getNameAsString");
            if (name instanceof String) return (String) name;
            return bytes2str(ReflectionUtil.callMethod0(column, "getName"));
        } catch (Throwable t) {
            return "";
        }
    }

    // Follows HBase's Bytes.toStringBinary: printable ASCII is kept, other bytes and the backslash
    // become \xNN, e.g. {'r', 1} gives r\x01. Anything but a byte[] gives an empty string.
    @NotNull
    public static String bytes2str(@Nullable Object bytes) {
        if (!(bytes instanceof byte[])) return "";
        final byte[] b = (byte[]) bytes;
        // At most 100 bytes are shown, so a 150-byte key prints its first 100 followed by "...".
        final int n = Math.min(b.length, MAX_BYTES_SHOWN);
        // n + 8 is only an initial capacity; escaped bytes take four characters each and grow the
        // builder.
        final StringBuilder result = new StringBuilder(n + 8);
        for (int i = 0; i < n; i++) {
            // & 0xFF maps the signed byte to 0..255, so -1 becomes 255 and prints as \xFF.
            final int ch = b[i] & 0xFF;
            // Only 0x20 to 0x7E are kept, with the backslash escaped so the output stays
            // unambiguous.
            if (ch >= ' ' && ch < 0x7F && ch != '\\') {
                result.append((char) ch);
            } else {
                // forDigit gives lowercase letters, and they are upper-cased, so 10 prints as
                // \x0A.
                result.append("\\x").append(Character.toUpperCase(Character.forDigit(ch >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(ch & 0xF, 16)));
            }
        }
        if (n < b.length) result.append("...");
        return result.toString();
    }
}
