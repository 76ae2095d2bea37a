package com.drarenor.athena.appcore.enentbus.event;

import com.drarenor.athena.appcore.apilogger.model.ApiLogDTO;

/**
 * Posted on the AsyncEventBus for every logged API call.
 */
public class ApiLogEvent {

    private final ApiLogDTO apiLogDTO;

    public ApiLogEvent(ApiLogDTO apiLogDTO) {
        this.apiLogDTO = apiLogDTO;
    }

    public ApiLogDTO getApiLogDTO() {
        return apiLogDTO;
    }
}
