package com.alvero.util.http;

/**
 * HTTP response status codes.
 */
public enum HttpStatus {

    OK(200);

    /**
     * The numeric status code, such as 200 for OK.
     */
    public final int myCode;

    HttpStatus(int code) {
        myCode = code;
    }

}
