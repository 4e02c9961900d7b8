/*
 * Lists a fixed set of media types, each pairing a MIME type with an optional charset and a text
 * or binary kind; getContentType joins the first two into a Content-Type header value. The text
 * types carry the UTF-8 charset name, except form-urlencoded and SVG, which are TEXT with no
 * charset.
 */
package com.alvero.http;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

import static com.alvero.files.StringUtils.UTF8_CHARSET;

public enum MediaType
{
    APPLICATION_JAVASCRIPT("application/javascript", UTF8_CHARSET.name(), ContentKind.TEXT),
    APPLICATION_JSON("application/json", UTF8_CHARSET.name(), ContentKind.TEXT),

    /**
     * A null charset makes getContentType return the bare MIME type.
     */
    APPLICATION_GZIP("application/gzip", null, ContentKind.BINARY),
    APPLICATION_OCTET_STREAM("application/octet-stream", null, ContentKind.BINARY),
    APPLICATION_PDF("application/pdf", null, ContentKind.BINARY),
    APPLICATION_X_PROTOBUF("application/x-protobuf", null, ContentKind.BINARY),
    APPLICATION_X_WWW_FORM_URLENCODED("application/x-www-form-urlencoded", null, ContentKind.TEXT),
    APPLICATION_XML("application/xml", UTF8_CHARSET.name(), ContentKind.TEXT),

    FONT_WOFF2("font/woff2", null, ContentKind.BINARY),

    IMAGE_X_ICON("image/x-icon", null, ContentKind.BINARY),

    SVG_XML("image/svg+xml", null, ContentKind.TEXT),

    TEXT_CSS("text/css", UTF8_CHARSET.name(), ContentKind.TEXT),
    TEXT_HTML("text/html", UTF8_CHARSET.name(), ContentKind.TEXT),
    TEXT_PLAIN("text/plain", UTF8_CHARSET.name(), ContentKind.TEXT);

    public enum ContentKind
    {
        BINARY, TEXT
    }

    public final @NotNull String mimeType;
    public final @Nullable String charset;
    /**
     * Set independently of charset: SVG_XML is TEXT yet has none.
     */
    public final @NotNull ContentKind kind;

    MediaType(@NotNull String mimeType, @Nullable String charset, @NotNull ContentKind kind)
    {
        this.mimeType = mimeType;
        this.charset = charset;

        this.kind = kind;
    }

    @NotNull
    public final String getContentType()
    {
        // Writes the MIME type, then ";charset=" and the charset name with no space after the
        // semicolon; APPLICATION_PDF gives just "application/pdf".
        StringBuilder buf = new StringBuilder(mimeType);

        if (charset != null) {
            buf.append(";")
                .append("charset=").append(charset);
        }

        return buf.toString();
    }
}
