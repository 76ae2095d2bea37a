/*
 * Builds the two Guava event buses the application injects: an asynchronous one whose handlers run
 * on a thread pool, and a synchronous one registered under the qualifier "SyncEventBus". The pool
 * sizes come from AppCoreProperties. They are read as strings and parsed once, when the bean is
 * created. They fall back to fixed defaults when the core thread count is empty or any value fails
 * to parse.
 */
package com.drarenor.athena.appcore.config;

import com.drarenor.athena.appcore.AppCoreProperties;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.galritor.agile.framework.core.util.concurrent.JaExecutors;

import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration
@EnableConfigurationProperties(AppCoreProperties.class)
public class EventBusConfiguration {

    private static final Logger log = LoggerFactory.getLogger(EventBusConfiguration.class);

    @Resource
    private AppCoreProperties appCoreProperties;

    /**
     * 异步事件处理bus
     */
    @Bean
    AsyncEventBus createAsyncEventBus() {
        final Integer defaultCoreNum = 10;
        final Integer defaultMaxCoreNum = 50;
        final Integer defaultQueueSize = 1000;
        Integer coreNum = defaultCoreNum;
        Integer maxCoreNum = defaultMaxCoreNum;
        Integer queueSize = defaultQueueSize;
        Long keepAliveTime = 60L;
        // All four properties are read only when the core thread count is non-empty. A null or
        // non-numeric value for any of them throws NumberFormatException, and then core, max and
        // queue all go back to their defaults.
        if (!StringUtils.isEmpty(appCoreProperties.getCoreThreadNum())) {
            try {
                coreNum = Integer.parseInt(appCoreProperties.getCoreThreadNum());
                maxCoreNum = Integer.parseInt(appCoreProperties.getMaxThreadNum());
                queueSize = Integer.parseInt(appCoreProperties.getQueueSize());
                // keepAliveTime is parsed last, so after any parse failure it still holds 60 and
                // the catch block need not reset it; e.g. a bad queue size leaves core 10, max 50,
                // queue 1000 and keep-alive 60.
                keepAliveTime = Long.parseLong(appCoreProperties.getKeepAliveTime());
            } catch (NumberFormatException e) {
                coreNum = defaultCoreNum;
                maxCoreNum = defaultMaxCoreNum;
                queueSize = defaultQueueSize;
                log.error("获取配置线程信息失败，使用默认值[core:10,max:50,queue:1000]初始化AsyncEventBus线程池");
            }
        }
        // 使用线程池构造异步事件
        return new AsyncEventBus(JaExecutors.createExecutorService(JaExecutors.Config.builder()
                        .prefixYaml("sai.thread.pool.eventBus")
                        .defaultPrefixName("sai-event-bus-thread")
                        .defaultCorePoolSize(coreNum)
                        .defaultMaximumPoolSize(maxCoreNum)
                        .defaultKeepAliveTime(keepAliveTime)
                        .defaultQueueSize(queueSize)
                        .handler(new ThreadPoolExecutor.CallerRunsPolicy())
                        .build()));
    }

    /**
     * 同步事件处理bus
     */
    @Bean
    @Qualifier("SyncEventBus")
    EventBus createEventBus() {
        // Guava's plain EventBus calls subscribers on the thread that posts the event, so post
        // returns only after they finish.
        return new EventBus();
    }
}
