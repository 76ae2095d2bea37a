package com.drarenor.athena.appcore.apilogger.model;

import java.time.Instant;

import lombok.Builder;
import lombok.Getter;

import net.sf.json.JSONObject;

/**
 * One logged API call, incoming or outgoing, as saved in MongoDB.
 */
@Getter
@Builder
public class ApiLogDTO {

    private String appId;

    private String traceId;

    private Instant startTime;

    private Instant endTime;

    private JSONObject request;

    private JSONObject response;

    private String uri;
}
