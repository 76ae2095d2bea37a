/*
 * Static factories turn a caught exception into a BaseResultDTO: each overload takes the code and
 * message its exception type offers, and every one ends in genResult, which stamps path and
 * traceId and defaults the code.
 */
package com.drarenor.athena.appcore.exception;

import com.drarenor.athena.appcore.domain.BaseResultDTO;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientResponseException;

/**
 * Builds the BaseResultDTO of an error, with the request's path and traceId.
 */
public class AppError {

    /**
     * Evaluates to "500".
     */
    private static final String DEFAULT_ERROR_CODE = String.valueOf(HttpStatus.INTERNAL_SERVER_ERROR.value());

    /**
     * Serves HttpServerErrorException and HttpClientErrorException too: the status number and text,
     * e.g. "404" and "Not Found".
     */
    public static BaseResultDTO getError(String path, String traceId, RestClientResponseException e) {
        return genResult(String.valueOf(e.getRawStatusCode()), e.getStatusText(), path, traceId);
    }

    public static BaseResultDTO getError(String path, String traceId, ResourceAccessException e) {
        // No code is passed, so the result always holds "500", with the exception's text, e.g.
        // "Connection refused", as message.
        return genError(e.getMessage(), path, traceId);
    }

    public static BaseResultDTO getError(String path, String traceId, BusinessException e) {
        BaseResultDTO baseResultDTO = genResult(e.getErrorCode(), e.getErrorMessage(), path, traceId);
        baseResultDTO.setErrorType(e.getErrorType());
        // Instructors are optional; when present they are copied into a new HashMap, so later
        // changes to the exception's map don't reach the result.
        if (null != e.getErrorInstructors()) {
            baseResultDTO.setErrorInstructors(new HashMap<>(e.getErrorInstructors()));
        }
        return baseResultDTO;
    }

    public static BaseResultDTO genError(String message, String path, String traceId) {
        return genResult(null, message, path, traceId);
    }

    public static BaseResultDTO genError(String code, Exception e, String path, String traceId) {
        return genResult(code, e.getMessage(), path, traceId);
    }

    /**
     * A blank code gives "500".
     */
    private static BaseResultDTO genResult(String code, Object message, String path, String traceId) {
        BaseResultDTO baseResultDTO = new BaseResultDTO();
        // defaultIfBlank treats null, empty and whitespace-only alike, so genError's null code
        // becomes "500" while "E001" is kept.
        baseResultDTO.setErrorCode(StringUtils.defaultIfBlank(code, DEFAULT_ERROR_CODE));
        baseResultDTO.setErrorMessage(message);
        baseResultDTO.setPath(path);
        baseResultDTO.setTraceId(traceId);
        return baseResultDTO;
    }
}
