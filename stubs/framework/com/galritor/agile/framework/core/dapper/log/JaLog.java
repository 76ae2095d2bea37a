// Stand-in for the platform framework's JaLog, which can't be had here: logs through SLF4J.
package com.galritor.agile.framework.core.dapper.log;

import org.slf4j.LoggerFactory;

public class JaLog {

    public static void info(String message, Throwable t) {
        LoggerFactory.getLogger(JaLog.class).info(message, t);
    }
}
