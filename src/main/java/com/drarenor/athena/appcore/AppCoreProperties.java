package com.drarenor.athena.appcore;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The athena.* settings: the AsyncEventBus thread pool, the API logger and the mock redirect.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "athena")
public class AppCoreProperties {

    private String coreThreadNum;

    private String maxThreadNum;

    private String queueSize;

    private String keepAliveTime;

    private Logger logger = new Logger();

    private Mocker mocker = new Mocker();

    @Getter
    @Setter
    public static class Logger {
        private boolean enable;

        private String app;

        /**
         * ";"-separated parts of incoming request URIs that are not logged.
         */
        private String ignoreInUrl;

        /**
         * ";"-separated parts of outgoing URLs or digi-service names that are not logged.
         */
        private String ignoreOutUrl;
    }

    @Getter
    @Setter
    public static class Mocker {
        /**
         * Hosts, as scheme://host:port, whose calls go to the mocker uri.
         */
        private String[] targets;

        private String uri;
    }
}
