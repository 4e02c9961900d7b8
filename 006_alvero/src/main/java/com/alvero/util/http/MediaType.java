/*
 * Lists the media types this code knows. Each one has its MIME type string, an optional charset
 * name and whether its content is text or binary. getContentTypeAndEncoding joins the type and
 * charset into a Content-Type header value.
 */
package com.alvero.util.http;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.Strings;

public enum MediaType {

    APPLICATION_JAVASCRIPT("application/javascript", Strings.UTF_8.name(), DataKind.TEXT),

    APPLICATION_JSON("application/json", Strings.UTF_8.name(), DataKind.TEXT),

    APPLICATION_GZIP("application/gzip", null, DataKind.BINARY),

    APPLICATION_OCTET_STREAM("application/octet-stream", null, DataKind.BINARY),

    APPLICATION_PDF("application/pdf", null, DataKind.BINARY),

    APPLICATION_X_PROTOBUF("application/x-protobuf", null, DataKind.BINARY),

    /**
     * The text types without a charset (this one and SVG_XML) get a bare type string from
     * getContentTypeAndEncoding.
     */
    APPLICATION_X_WWW_FORM_URLENCODED("application/x-www-form-urlencoded", null, DataKind.TEXT),

    APPLICATION_XML("application/xml", Strings.UTF_8.name(), DataKind.TEXT),

    FONT_WOFF2("font/woff2", null, DataKind.BINARY),

    IMAGE_X_ICON("image/x-icon", null, DataKind.BINARY),

    SVG_XML("image/svg+xml", null, DataKind.TEXT),

    TEXT_CSS("text/css", Strings.UTF_8.name(), DataKind.TEXT),

    TEXT_HTML("text/html", Strings.UTF_8.name(), DataKind.TEXT),

    TEXT_PLAIN("text/plain", Strings.UTF_8.name(), DataKind.TEXT);

    @NotNull
    public final String type;

    @Nullable
    public final String encoding;

    @NotNull
    public final DataKind dataKind;

    MediaType(@NotNull String type, @Nullable String encoding, @NotNull DataKind dataKind) {
        this.type = type;
        this.encoding = encoding;
        this.dataKind = dataKind;
    }

    @NotNull
    public final String getContentTypeAndEncoding() {
        // Adds ";charset=" and the encoding name only when an encoding is set. For example,
        // TEXT_HTML gives text/html;charset= followed by the UTF-8 charset name, and
        // APPLICATION_PDF gives just application/pdf.
        StringBuilder b = new StringBuilder(type);
        if (encoding != null) {
            b.append(";").append("charset=").append(encoding);
        }
        return b.toString();
    }

    public enum DataKind {
        BINARY, TEXT
    }

}
