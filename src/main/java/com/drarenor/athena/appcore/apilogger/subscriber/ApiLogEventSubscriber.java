/*
 * Receives ApiLogEvent posts through a Guava @Subscribe method and hands the carried ApiLogDTO to
 * MongoTemplate.save.
 */
package com.drarenor.athena.appcore.apilogger.subscriber;

import com.drarenor.athena.appcore.enentbus.event.ApiLogEvent;
import com.google.common.eventbus.Subscribe;

import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Saves each ApiLogEvent's record in MongoDB, one document per event.
 */
public class ApiLogEventSubscriber {

    private final MongoTemplate mongoTemplate;

    public ApiLogEventSubscriber(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    @Subscribe
    public void onApiLogEvent(ApiLogEvent apiLogEvent) {
        // ApiLogDTO declares no id field, so each save inserts a new document.
        mongoTemplate.save(apiLogEvent.getApiLogDTO());
    }
}
