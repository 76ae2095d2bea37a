package com.drarenor.athena.appcore.exception;

/**
 * Unchecked exception with a code beside the message; GlobalExceptionHandler puts the code in the
 * error response.
 */
public class OperateException extends RuntimeException {
    String code;

    public OperateException(String code, String message) {
        super(message);
        this.code = code;
    }
}
