/*
 * Stacks two wrappers around a default Apache client: ProxyMockerHttpClient gets the real client
 * and the mocker settings, and ProxyLoggerHttpClient gets that wrapper, the logger settings and
 * the AsyncEventBus that carries records away.
 */
package com.drarenor.athena.appcore.config;

import com.drarenor.athena.appcore.AppCoreProperties;
import com.drarenor.athena.appcore.http.ProxyLoggerHttpClient;
import com.drarenor.athena.appcore.http.ProxyMockerHttpClient;
import com.google.common.eventbus.AsyncEventBus;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The CloseableHttpClient for outgoing calls: logged, and sent to the mocker for its target hosts.
 */
@Configuration
public class HttpClientConfig {

    /**
     * Spring infers close as this bean's destroy method, so the client stack is closed on
     * shutdown.
     */
    @Bean
    CloseableHttpClient httpClient(AppCoreProperties appCoreProperties, AsyncEventBus asyncEventBus) {
        return new ProxyLoggerHttpClient(
                new ProxyMockerHttpClient(HttpClients.createDefault(), appCoreProperties.getMocker()),
                appCoreProperties.getLogger(), asyncEventBus);
    }
}
