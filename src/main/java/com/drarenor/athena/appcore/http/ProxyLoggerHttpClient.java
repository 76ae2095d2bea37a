/*
 * Wraps a real Apache CloseableHttpClient and logs outgoing calls as ApiLogEvents on a Guava
 * AsyncEventBus, while the wrapped client still does the call. Both paths, doExecute for raw
 * responses and execute with a response handler, take the same steps. They check ignore() on
 * method and URI, run traceRequest, run a second skip check on the espApiId it extracted, then
 * make the real call. A response or error view then goes to handleResult, which builds the
 * ApiLogDTO and posts it. Request and response entities are swapped for buffered copies, so
 * logging can read them without using up the streams.
 */
package com.drarenor.athena.appcore.http;

import com.drarenor.athena.appcore.AppCoreProperties;
import com.drarenor.athena.appcore.apilogger.model.ApiLogDTO;
import com.drarenor.athena.appcore.enentbus.event.ApiLogEvent;
import com.google.common.eventbus.AsyncEventBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.slf4j.MDC;
import org.springframework.http.HttpMethod;

public class ProxyLoggerHttpClient extends CloseableHttpClient {
    CloseableHttpClient realHttpClient;

    public ProxyLoggerHttpClient(CloseableHttpClient realHttpClient, AppCoreProperties.Logger logger, AsyncEventBus localEventBus) {
        this.realHttpClient = realHttpClient;
        this.localEventBus = localEventBus;
        this.logger = logger;
        if (StringUtils.isNotEmpty(this.logger.getIgnoreOutUrl())) {
            // Same ";"-separated lowercased list. It is matched against the request URI in
            // ignore() and against the digi-service name on both execute paths.
            for (String url : this.logger.getIgnoreOutUrl().split(";")) {
                ignoreUrls.add(url.toLowerCase());
            }
        }

    }
    public Set<String> ignoreUrls = new HashSet<>();

    AsyncEventBus localEventBus;

    AppCoreProperties.Logger logger;

    /**
     * Same rule as the servlet filter: OPTIONS calls and a disabled logger skip logging. Otherwise
     * any ignore fragment is tested as a substring of the lowercased full URI text, which for an
     * absolute URI includes scheme, host and query.
     */
    private boolean ignore(HttpRequestWrapper request) {
        if (request.getMethod().matches(HttpMethod.OPTIONS.name()) || !logger.isEnable()) {

            return true;
        }

        for (String ignoreUrl : ignoreUrls) {
            if (request.getURI().toString().toLowerCase().contains(ignoreUrl)) {
                return true;
            }
        }

        return false;
    }

    private JSONObject traceRequest(HttpRequestWrapper httpRequestWrapper) {
        JSONObject requestObj = new JSONObject();
        try {
            String method = httpRequestWrapper.getMethod();
            HttpRequest originHttpRequest = httpRequestWrapper.getOriginal();
            String body = null;

            HttpEntity entity = null;
            // Only HttpPost and HttpPut bodies are captured; other entity-carrying requests are
            // logged without a body key.
            if (originHttpRequest instanceof HttpPost) {
                entity = ((HttpPost) originHttpRequest).getEntity();

            } else if (originHttpRequest instanceof HttpPut) {
                entity = ((HttpPut) originHttpRequest).getEntity();

            }


            if (entity != null) {
                entity = new BufferedHttpEntity(entity);
                // the buffered copy replaces the original so the body can still be sent after reading it here
                ((HttpEntityEnclosingRequest) originHttpRequest).setEntity(entity);
                // read content
                InputStream inputStream = entity.getContent();
                // Decoded as UTF-8 whatever charset the entity declares.
                body = IOUtils.toString(inputStream, "utf-8");
                inputStream.close();
                requestObj.put("body", body);
            }

            requestObj.put("method", method);

            JSONArray headersArray = new JSONArray();
            for (Header header : httpRequestWrapper.getAllHeaders()) {

                if (header.getValue() != null) {

                    JSONObject headerItem = new JSONObject();
                    headerItem.put("key", header.getName());
                    headerItem.put("value", header.getValue());
                    headersArray.add(headerItem);

                    // The digi-service header value must be a JSON object whose name field becomes
                    // espApiId. For example, {"name":"order.create"} gives espApiId "order.create"
                    // plus an extra entry {"digi-service-actionId":"order.create"}, shaped unlike
                    // the key/value items. Invalid JSON or a missing name throws, and the empty
                    // catch then leaves the header list out of the request view.
                    if ("digi-service".equals(header.getName())) {
                        String apiId = JSONObject.fromObject(header.getValue()).getString("name");
                        requestObj.put("espApiId", apiId);

                        JSONObject newHeader = new JSONObject();
                        newHeader.put("digi-service-actionId", apiId);
                        headersArray.add(newHeader);
                    }

                }

            }
            requestObj.put("header", headersArray);


        } catch (Exception e) {

        }

        return requestObj;
    }

    /**
     * Status is the string "error", since the call threw and no response exists to read a code
     * from.
     */
    private JSONObject traceErrorResponse(Exception e) {
        JSONObject responseObj = new JSONObject();
        responseObj.put("statusCode", "error");
        responseObj.put("error", e.getStackTrace());
        return responseObj;
    }


    /**
     * Used on the handler path, where only the handler's result exists. 200 is written whenever
     * the handler returned, and json-lib converts the result when it is put as the body.
     */
    private <T> JSONObject traceResponseData(T response) {
        JSONObject responseObj = new JSONObject();
        try {
            responseObj.put("statusCode", 200);
            responseObj.put("body", response);
        } catch (Exception e) {

        }


        return responseObj;
    }

    private JSONObject traceResponse(HttpResponse response) {
        JSONObject responseObj = new JSONObject();

        String body = "";
        try {


            if (response.getEntity() != null) {
                // Buffering reads the whole entity into memory; putting the copy back on the
                // response lets the caller still read the body after it is logged. A response
                // without an entity logs body "".
                BufferedHttpEntity entity = new BufferedHttpEntity(response.getEntity());
                InputStream inputStream = entity.getContent();
                body = IOUtils.toString(inputStream, "utf-8");

                inputStream.close();
                response.setEntity(entity);
            }


            responseObj.put("statusCode", response.getStatusLine().getStatusCode());
            responseObj.put("body", body);
        } catch (Exception e) {

        }


        return responseObj;
    }

    /**
     * The uri is the path plus the raw query, and the end time is taken here. Any Exception while
     * building or posting is swallowed, so logging does not change the call's result.
     */
    private void handleResult(JSONObject requestObj, Instant startTimeStamp, JSONObject responseObj, URI uri) {
        try {
            String queryStr = uri.getRawQuery();
            ApiLogDTO apiLogDTO = ApiLogDTO.builder()
                    .appId(logger.getApp())
                    .traceId(MDC.get("traceId"))
                    .startTime(startTimeStamp)
                    .endTime(Instant.now())
                    .request(requestObj)
                    .response(responseObj)
                    .uri(uri.getPath() + (StringUtils.isNotEmpty(queryStr) ? "?" + queryStr : ""))
                    .build();

            ApiLogEvent apiLogEvent = new ApiLogEvent(apiLogDTO);
            localEventBus.post(apiLogEvent);
        } catch (Exception ex) {
        }
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost httpHost, HttpRequest httpRequest, HttpContext httpContext) throws IOException, ClientProtocolException {
        HttpRequestWrapper httpRequestWrapper = HttpRequestWrapper.wrap(httpRequest);

        if (ignore(httpRequestWrapper)) {
            return realHttpClient.execute(httpHost, httpRequest, httpContext);
        }

        JSONObject requestObj = traceRequest(httpRequestWrapper);

        // Second skip check: the same fragments tested against the lowercased espApiId.
        // traceRequest has already run, so a POST or PUT skipped here still had its entity
        // replaced by a buffered copy.
        if (requestObj.containsKey("espApiId")) {
            String espApiId = requestObj.getString("espApiId");
            for (String ignoreUrl : ignoreUrls) {
                if (espApiId.toLowerCase().contains(ignoreUrl)) {
                    return realHttpClient.execute(httpHost, httpRequest, httpContext);
                }
            }
        }
        // Taken after request tracing, so the logged span covers the real call and response
        // buffering.
        Instant startTimeStamp = Instant.now();

        try {
            CloseableHttpResponse response = realHttpClient.execute(httpHost, httpRequest, httpContext);
            JSONObject responseObj = traceResponse(response);
            handleResult(requestObj, startTimeStamp, responseObj, httpRequestWrapper.getURI());
            return response;
        } catch (Exception e) {
            JSONObject responseObj = traceErrorResponse(e);
            handleResult(requestObj, startTimeStamp, responseObj, httpRequestWrapper.getURI());
            throw e;
        }
    }

    @Override
    public HttpParams getParams() {
        return realHttpClient.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return realHttpClient.getConnectionManager();
    }

    /**
     * Overridden so the wrapped client runs the handler itself; the log then holds the handler's
     * result, not the raw entity, and nothing is buffered on this path.
     */
    @Override
    public <T> T execute(HttpHost httpHost, HttpRequest httpRequest, ResponseHandler<? extends T> responseHandler, HttpContext httpContext) throws IOException, ClientProtocolException {
        HttpRequestWrapper httpRequestWrapper = HttpRequestWrapper.wrap(httpRequest);
        if (ignore(httpRequestWrapper)) {
            return realHttpClient.execute(httpHost, httpRequest, responseHandler, httpContext);
        }
        JSONObject requestObj = traceRequest(httpRequestWrapper);
        if (requestObj.containsKey("espApiId")) {
            String espApiId = requestObj.getString("espApiId");
            for (String ignoreUrl : ignoreUrls) {
                if (espApiId.toLowerCase().contains(ignoreUrl)) {
                    return realHttpClient.execute(httpHost, httpRequest, responseHandler, httpContext);
                }
            }
        }

        Instant startTimeStamp = Instant.now();
        try {
            T response = realHttpClient.execute(httpHost, httpRequest, responseHandler, httpContext);
            JSONObject responseObj = traceResponseData(response);
            handleResult(requestObj, startTimeStamp, responseObj, httpRequestWrapper.getURI());
            return response;
        } catch (Exception e) {
            JSONObject responseObj = traceErrorResponse(e);
            handleResult(requestObj, startTimeStamp, responseObj, httpRequestWrapper.getURI());
            throw e;
        }
    }

    /**
     * Closing the proxy closes the wrapped client too.
     */
    @Override
    public void close() throws IOException {
        realHttpClient.close();
    }
}
