// Stand-in for the platform framework's JaThrowableUtil, which can't be had here.
package com.galritor.agile.framework.core.util;

public class JaThrowableUtil {

    /**
     * The innermost cause, or the throwable itself when it has none.
     */
    public static Throwable getCause(Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }
}
