/*
 * Unchecked exception with an optional string code beside message and cause. The code stays null
 * unless a code-taking constructor or setCode supplies it.
 */
package com.drarenor.athena.appcore.exception;

public class DesignerException extends RuntimeException {
    String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public DesignerException() {
        super();
    }

    public DesignerException(String message) {
        super(message);
    }

    public DesignerException(String code, String message) {
        super(message);
        this.code = code;
    }


    public DesignerException(String message, Throwable cause) {
        super(message, cause);
    }

    public DesignerException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public DesignerException(Throwable cause) {
        super(cause);
    }

    /**
     * Protected; only subclasses can pass the suppression and writable-stack-trace flags through
     * to RuntimeException.
     */
    protected DesignerException(String message, Throwable cause,
                                boolean enableSuppression,
                                boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
