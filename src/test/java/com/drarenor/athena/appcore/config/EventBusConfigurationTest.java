/*
 * Checks that the event bus configuration starts even when a thread setting is not a number, and
 * that both of its buses deliver: the async one on a pool thread named "sai-event-bus-thread…",
 * the sync one on the caller's thread.
 */
package com.drarenor.athena.appcore.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.BeanFactoryAnnotationUtils;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class EventBusConfigurationTest {

    static class ThreadRecorder {
        /**
         * Completed with the name of the thread that ran the subscriber.
         */
        final CompletableFuture<String> thread = new CompletableFuture<>();

        @Subscribe
        public void on(String event) {
            thread.complete(Thread.currentThread().getName());
        }
    }

    @Test
    void badThreadSettingFallsBackToDefaultsAndBusesDeliver() {
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(EventBusConfiguration.class))
                .withPropertyValues("athena.core-thread-num=60", "athena.max-thread-num=many")
                .run(context -> {
                    assertThat(context).hasNotFailed();
                    ThreadRecorder async = new ThreadRecorder();
                    context.getBean(AsyncEventBus.class).register(async);
                    context.getBean(AsyncEventBus.class).post("event");
                    assertThat(async.thread.get(10, TimeUnit.SECONDS)).startsWith("sai-event-bus-thread");

                    ThreadRecorder sync = new ThreadRecorder();
                    EventBus syncEventBus = BeanFactoryAnnotationUtils.qualifiedBeanOfType(
                            context.getBeanFactory(), EventBus.class, "SyncEventBus");
                    syncEventBus.register(sync);
                    syncEventBus.post("event");
                    // getNow(null) doesn't wait: a synchronous post returns only after the
                    // subscriber ran, so the future is already complete.
                    assertThat(sync.thread.getNow(null)).isEqualTo(Thread.currentThread().getName());
                });
    }
}
