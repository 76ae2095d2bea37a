/*
 * Records each incoming HTTP call as an ApiLogDTO and posts it as an ApiLogEvent on a Guava
 * AsyncEventBus. The constructor turns the ';'-separated ignoreInUrl setting into lowercased URL
 * fragments, and ignore() checks each call against them. Calls that are not skipped run the rest
 * of the chain through Spring's content-caching request and response wrappers. Afterwards
 * traceRequest and traceResponse build JSON views of both sides, and traceErrorResponse replaces
 * the response view when the chain throws. The event is then posted with start time, end time,
 * trace id and URI.
 */
package com.drarenor.athena.appcore.apilogger;

import com.drarenor.athena.appcore.AppCoreProperties;
import com.drarenor.athena.appcore.apilogger.model.ApiLogDTO;
import com.drarenor.athena.appcore.enentbus.event.ApiLogEvent;
import com.google.common.eventbus.AsyncEventBus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.MDC;
import org.springframework.core.Ordered;
import org.springframework.http.HttpMethod;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;

public class LogWebRequestFilter extends OncePerRequestFilter implements Ordered {
    private int order = Ordered.LOWEST_PRECEDENCE - 8;

    public int getOrder() {
        return order;
    }

    public LogWebRequestFilter(AppCoreProperties.Logger logger, AsyncEventBus localEventBus) {
        this.localEventBus = localEventBus;
        this.logger = logger;

        if (StringUtils.hasText(this.logger.getIgnoreInUrl())) {

            // For "/health;/Actuator" the set becomes {"/health", "/actuator"}; a blank setting
            // leaves it empty, so no call is skipped by URL.
            for (String url : this.logger.getIgnoreInUrl().split(";")) {
                ignoreUrls.add(url.toLowerCase());
            }
        }
    }

    public final static String SPLIT_STRING_M = "=";
    public final static String SPLIT_STRING_DOT = ", ";

    public Set<String> ignoreUrls = new HashSet<>();
    AsyncEventBus localEventBus;
    AppCoreProperties.Logger logger;

    /**
     * OPTIONS calls are skipped, and so is every call while logging is disabled; matches with the
     * literal pattern "OPTIONS" is an exact, case-sensitive comparison. Otherwise a fragment only
     * has to occur somewhere in the lowercased path, so "/health" also skips "/api/healthcheck".
     * getRequestURI excludes the query string.
     */
    private boolean ignore(HttpServletRequest request) {
        if (request.getMethod().matches(HttpMethod.OPTIONS.name()) || !logger.isEnable())
            return true;

        for (String ignoreUrl : ignoreUrls) {
            if (request.getRequestURI().toLowerCase().contains(ignoreUrl))
                return true;
        }

        return false;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {

        if (ignore(request)) {
            filterChain.doFilter(request, response);
        } else {

            ContentCachingRequestWrapper wrapperRequest = new ContentCachingRequestWrapper(request);
            ContentCachingResponseWrapper wrapperResponse = new ContentCachingResponseWrapper(response);
            // Taken before the chain runs, so the logged span covers downstream filters, the
            // handler and the tracing below.
            Instant startTimeStamp = Instant.now();

            try {
                filterChain.doFilter(wrapperRequest, wrapperResponse);

                // Traced after the chain because the request wrapper only caches bytes that
                // downstream code actually read; an unread body is logged as "".
                JSONObject requestObj = traceRequest(wrapperRequest);
                JSONObject responseObj = traceResponse(wrapperResponse);
                String queryStr = request.getQueryString();

                ApiLogDTO apiLogDTO = ApiLogDTO.builder()
                        .appId(logger.getApp())
                        .traceId(MDC.get("traceId"))
                        .startTime(startTimeStamp)
                        .endTime(Instant.now())
                        .request(requestObj)
                        .response(responseObj)
                        .uri(request.getRequestURI() + (StringUtils.hasText(queryStr) ? "?" + queryStr : ""))
                        .build();

                ApiLogEvent apiLogEvent = new ApiLogEvent(apiLogDTO);
                localEventBus.post(apiLogEvent);
                // The wrapper holds the response body in memory, and the client gets none until
                // this copies it out. It runs after the post, whose record already has the body
                // text.
                wrapperResponse.copyBodyToResponse();
            } catch (Exception e) {
                // The error record's uri is the bare path, without the query string.
                JSONObject requestObj = traceRequest(wrapperRequest);
                JSONObject responseObj = traceErrorResponse(e);

                ApiLogDTO apiLogDTO = ApiLogDTO.builder()
                        .appId(logger.getApp())
                        .traceId(MDC.get("traceId"))
                        .startTime(startTimeStamp)
                        .endTime(Instant.now())
                        .request(requestObj)
                        .response(responseObj)
                        .uri(request.getRequestURI())
                        .build();

                ApiLogEvent apiLogEvent = new ApiLogEvent(apiLogDTO);
                localEventBus.post(apiLogEvent);
                // Rethrown after the event is posted, so outer filters and the container still see
                // the failure.
                throw e;
            }


        }


    }

    private JSONObject traceErrorResponse(Exception e) {
        JSONObject responseObj = new JSONObject();
        // 500 is written whatever status the response wrapper held, and error holds the stack
        // frames rather than the message.
        responseObj.put("statusCode", 500);
        responseObj.put("error", e.getStackTrace());
        return responseObj;
    }


    /**
     * Decodes the cached bytes with the request's declared charset; no cached bytes, or a charset
     * the JVM does not know, yields "". getResponseBody does the same for the response wrapper.
     */
    private String getRequestBody(ContentCachingRequestWrapper request) {
        String payload = "";
        byte[] buf = request.getContentAsByteArray();
        if (buf.length > 0) {

            try {
                payload = new String(buf, 0, buf.length, request.getCharacterEncoding());
            } catch (UnsupportedEncodingException e) {
                payload = "";
            }
        }
        return payload;
    }

    private JSONObject traceResponse(ContentCachingResponseWrapper response) {
        JSONObject responseObj = new JSONObject();
        responseObj.put("statusCode", response.getStatus());
        responseObj.put("body", getResponseBody(response));
        return responseObj;
    }

    /**
     * Produces method, header, body and url keys; because the catch is empty, a failure part-way
     * returns only the keys already put. getHeader gives just the first value of a repeated
     * header.
     */
    private JSONObject traceRequest(ContentCachingRequestWrapper request) {
        JSONObject requestObj = new JSONObject();
        requestObj.put("method", request.getMethod());

        String queryStr = request.getQueryString();
        String path = request.getRequestURI() + (StringUtils.hasText(queryStr) ? "?" + queryStr : "");

        try {
            JSONArray headersArray = new JSONArray();
            Enumeration<String> enumeration = request.getHeaderNames();
            while (enumeration.hasMoreElements()) {

                String headerName = enumeration.nextElement();
                JSONObject headerItem = new JSONObject();
                headerItem.put("key", headerName);
                headerItem.put("value", request.getHeader(headerName));
                headersArray.add(headerItem);

            }
            requestObj.put("header", headersArray);
            requestObj.put("body", getRequestBody(request));
            requestObj.put("url", path);
        } catch (Exception e) {
        }

        return requestObj;
    }

    private String getResponseBody(final ContentCachingResponseWrapper response) {
        String payload = "";
        byte[] buf = response.getContentAsByteArray();
        if (buf.length > 0) {

            try {
                payload = new String(buf, 0, buf.length, response.getCharacterEncoding());
            } catch (UnsupportedEncodingException e) {
                payload = "";
            }
        }
        return payload;
    }


    /**
     * Joins parameters as name=value separated by ", ", first value only, in the order
     * getParameterNames yields them: a=1 and b=2,3 give "a=1, b=2", and no parameters give "".
     */
    public static String getRequestParams(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();

        for (Enumeration<String> parameterNames = request.getParameterNames();
             parameterNames.hasMoreElements(); ) {
            String name = parameterNames.nextElement();
            sb.append(name)
                    .append(SPLIT_STRING_M)
                    .append(request.getParameter(name));

            if (parameterNames.hasMoreElements()) {
                sb.append(SPLIT_STRING_DOT);
            }
        }
        return sb.toString();
    }

}
