/*
 * Holds the fields of an error answer, filled by AppError. getSummaryStr joins them into one log
 * line, and @JsonIgnore keeps that line out of the JSON body.
 */
package com.drarenor.athena.appcore.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The JSON body of every error response.
 */
@Getter
@Setter
public class BaseResultDTO {

    private String errorCode;

    private Object errorMessage;

    private String errorType;

    private String path;

    private String traceId;

    private Map<String, Object> errorInstructors;

    /**
     * One line for the log.
     */
    @JsonIgnore
    public String getSummaryStr() {
        return "path: " + path + ", traceId: " + traceId + ", errorCode: " + errorCode
                + ", errorType: " + errorType + ", errorMessage: " + errorMessage;
    }
}
