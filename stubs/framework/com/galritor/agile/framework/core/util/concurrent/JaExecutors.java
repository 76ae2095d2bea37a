// Stand-in for the platform framework's JaExecutors, which can't be had here: called members only.
// It builds a plain ThreadPoolExecutor from the default* values. prefixYaml names the framework's
// own override settings, which this stand-in does not read.
package com.galritor.agile.framework.core.util.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Builder;

public class JaExecutors {

    public static ExecutorService createExecutorService(Config config) {
        return new ThreadPoolExecutor(config.defaultCorePoolSize, config.defaultMaximumPoolSize,
                config.defaultKeepAliveTime, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(config.defaultQueueSize),
                new ThreadFactoryBuilder().setNameFormat(config.defaultPrefixName + "-%d").build(),
                config.handler);
    }

    @Builder
    public static class Config {
        private String prefixYaml;
        private String defaultPrefixName;
        private Integer defaultCorePoolSize;
        private Integer defaultMaximumPoolSize;
        private Long defaultKeepAliveTime;
        private Integer defaultQueueSize;
        private RejectedExecutionHandler handler;
    }
}
