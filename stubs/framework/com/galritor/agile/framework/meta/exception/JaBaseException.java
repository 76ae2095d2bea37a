// Stand-in for the platform framework's JaBaseException, which can't be had here: the constructors
// that BusinessException calls.
package com.galritor.agile.framework.meta.exception;

public class JaBaseException extends RuntimeException {

    public JaBaseException() {
    }

    public JaBaseException(String message) {
        super(message);
    }

    public JaBaseException(Throwable cause) {
        super(cause);
    }

    public JaBaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
