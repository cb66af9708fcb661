package com.util.exceptions;

/**
 * Errors raised on this side of the link. Their values lie outside the byte codes a reader sends,
 * so the error code enums that list them first can look every code up by value.
 */
public enum Error {
    ERR_REPLY_TIMEOUT(0x10001, "Reply timeout."),
    ERR_REPLY_INVALID_ERROR_CODE(0x10002, "Reply with an invalid error code."),
    ERR_INVALID_LENGTH(0x10003, "Invalid length."),
    ERR_REPLY_INVALID_PARAMETER(0x10004, "Reply with an invalid parameter.");

    private final int value;
    private final String message;

    Error(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public int getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }
}
