/*
 * Lists the content types this HTTP code uses; each pairs a MIME type with an optional charset
 * name and a text-or-binary kind. toHeaderValue combines the first two into a Content-Type header
 * value. Kind is carried for callers that need to know how to treat the body.
 */
package com.alvero.http;

import com.alvero.files.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * HTTP <code>Content-Type</code>
 */
public enum MediaType {

    APPLICATION_JAVASCRIPT(
            "application/javascript",
            StringUtils.DEFAULT_CHARSET.name(),
            Kind.TEXT
    ),

    APPLICATION_JSON(
            "application/json",
            StringUtils.DEFAULT_CHARSET.name(),
            Kind.TEXT
    ),

    APPLICATION_GZIP(
            "application/gzip",
            null,
            Kind.BINARY
    ),

    APPLICATION_OCTET_STREAM(
            "application/octet-stream",
            null,
            Kind.BINARY
    ),

    APPLICATION_PDF(
            "application/pdf",
            null,
            Kind.BINARY
    ),

    APPLICATION_X_PROTOBUF(
            "application/x-protobuf",
            null,
            Kind.BINARY
    ),

    /**
     * Marked TEXT yet given no charset, so its header value is the bare MIME type; SVG_XML is set
     * up the same way.
     */
    APPLICATION_X_WWW_FORM_URLENCODED(
            "application/x-www-form-urlencoded",
            null,
            Kind.TEXT
    ),

    APPLICATION_XML(
            "application/xml",
            StringUtils.DEFAULT_CHARSET.name(),
            Kind.TEXT
    ),

    FONT_WOFF2(
            "font/woff2",
            null,
            Kind.BINARY
    ),

    IMAGE_X_ICON(
            "image/x-icon",
            null,
            Kind.BINARY
    ),

    SVG_XML(
            "image/svg+xml",
            null,
            Kind.TEXT
    ),

    TEXT_CSS(
            "text/css",
            StringUtils.DEFAULT_CHARSET.name(),
            Kind.TEXT
    ),

    TEXT_HTML(
            "text/html",
            StringUtils.DEFAULT_CHARSET.name(),
            Kind.TEXT
    ),

    TEXT_PLAIN(
            "text/plain",
            StringUtils.DEFAULT_CHARSET.name(),
            Kind.TEXT
    );

    /**
     * Original literal value.
     */
    @NotNull
    public final String mimeType;

    /**
     * Specified value or null.
     * 
     * @see StringUtils#DEFAULT_CHARSET
     */
    @Nullable
    public final String charset;

    /**
     * Whether the content is text or binary.
     */
    @NotNull
    public final Kind kind;

    MediaType(@NotNull String mimeType, @Nullable String charset, @NotNull Kind kind) {
        this.mimeType = mimeType;
        this.charset = charset;
        this.kind = kind;
    }

    /**
     * Returns value for <code>Content-Type</code> header.
     */
    @NotNull
    public final String toHeaderValue() {
        // Example: TEXT_PLAIN gives "text/plain;charset=" followed by the default charset name,
        // with no space after the semicolon, while APPLICATION_PDF gives just "application/pdf".
        final StringBuilder stream = new StringBuilder(mimeType);
        if (charset != null) {
            stream.append(";").append("charset=").append(charset);
        }
        return stream.toString();
    }

    /**
     * TEXT entries may or may not carry a charset here, while every BINARY entry has none.
     */
    public static enum Kind {
        BINARY, TEXT
    }
}
