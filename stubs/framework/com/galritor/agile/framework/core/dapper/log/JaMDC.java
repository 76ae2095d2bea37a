// Stand-in for the platform framework's JaMDC, which can't be had here: the current request's trace
// id, as AddTraceIdFilter puts it in the SLF4J MDC.
package com.galritor.agile.framework.core.dapper.log;

import org.slf4j.MDC;

public class JaMDC {

    public static String get() {
        return MDC.get("traceId");
    }
}
