package com.util.exceptions;

/**
 * A parameter or a reply value outside what the reader accepts.
 */
public class ErrorParameterException extends Exception {
    public ErrorParameterException(String message) {
        super(message);
    }
}
