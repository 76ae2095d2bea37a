/*
 * Registers the two logging servlet filters on every URL and subscribes an ApiLogEventSubscriber
 * to the shared AsyncEventBus. This happens only in a web application where athena.logger.enable
 * is "true", and only after the event bus and HTTP client configurations have been processed.
 */
package com.drarenor.athena.appcore.config;

import com.drarenor.athena.appcore.AppCoreProperties;
import com.drarenor.athena.appcore.apilogger.AddTraceIdFilter;
import com.drarenor.athena.appcore.apilogger.LogWebRequestFilter;
import com.drarenor.athena.appcore.apilogger.subscriber.ApiLogEventSubscriber;
import com.google.common.eventbus.AsyncEventBus;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.data.mongodb.core.MongoTemplate;

@ConditionalOnWebApplication
@ConditionalOnProperty(name = "athena.logger.enable", havingValue = "true")
@AutoConfigureAfter({EventBusConfiguration.class, HttpClientConfig.class})
@Configuration
public class ApiLoggerConfiguration {

    @Bean("LogWebRequestFilter")
    @ConditionalOnProperty(name = "athena.logger.enable", havingValue = "true")
    public FilterRegistrationBean traceFilterRegistration(AppCoreProperties appCoreProperties,
                                                          AsyncEventBus asyncEventBus) {
        FilterRegistrationBean registration = new FilterRegistrationBean();
        registration.setFilter(new LogWebRequestFilter(appCoreProperties.getLogger(), asyncEventBus));
        registration.addUrlPatterns("/*");
        registration.setName("LogWebRequestFilter");
        // Lower orders run first: Ordered.HIGHEST_PRECEDENCE is Integer.MIN_VALUE, so this filter
        // sits at MIN_VALUE + 2, just inside AddTraceIdFilter.
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 2);
        return registration;
    }

    @Bean("AddTraceIdFilter")
    @ConditionalOnProperty(name = "athena.logger.enable", havingValue = "true")
    public FilterRegistrationBean addTraceIdFilterRegistration() {
        FilterRegistrationBean registration = new FilterRegistrationBean();
        registration.setFilter(new AddTraceIdFilter());
        registration.addUrlPatterns("/*");
        registration.setName("AddTraceIdFilter");
        // Integer.MIN_VALUE puts this filter ahead of LogWebRequestFilter, which reads the traceId
        // key from the MDC.
        registration.setOrder(Integer.MIN_VALUE);
        return registration;
    }

    @Bean
    @ConditionalOnClass(AsyncEventBus.class)
    ApiLogEventSubscriber apiLogEventSubscriber(AsyncEventBus asyncEventBus, MongoTemplate mongoTemplate) {
        ApiLogEventSubscriber apiLogEventSubscriber = new ApiLogEventSubscriber(mongoTemplate);
        // Registering on the bus is what delivers the ApiLogEvent posts from both the servlet
        // filter and the logging HTTP client to this subscriber; the subscriber is built with the
        // MongoTemplate.
        asyncEventBus.register(apiLogEventSubscriber);
        return apiLogEventSubscriber;
    }
}
