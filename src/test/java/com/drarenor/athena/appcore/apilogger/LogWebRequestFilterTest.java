/*
 * Checks the incoming-request logger: MockMvc calls pass the full filter chain and the MongoDB
 * records are read back field by field, while two tests drive the filter or its static helper
 * directly with mock requests. MongoTestSupport supplies app "test" and the "/Health" ignore
 * setting.
 */
package com.drarenor.athena.appcore.apilogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.drarenor.athena.appcore.MongoTestSupport;
import com.drarenor.athena.appcore.config.ApiLoggerConfiguration;
import com.drarenor.athena.appcore.config.EventBusConfiguration;
import com.drarenor.athena.appcore.config.HttpClientConfig;

import javax.servlet.ServletException;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

class LogWebRequestFilterTest extends MongoTestSupport {

    @Autowired
    MockMvc mockMvc;

    /**
     * Looked up by bean name so a test can take the filter out of its registration and call it
     * without MockMvc.
     */
    @Autowired
    @Qualifier("LogWebRequestFilter")
    FilterRegistrationBean<LogWebRequestFilter> logWebRequestFilter;

    @Test
    void recordsEachRequestInMongo() throws Exception {
        // The JSON body is echoed back, so both request and response records must hold it as a
        // parsed object, not a string.
        mockMvc.perform(post("/echo?x=1").header("X-Client", "tests")
                        .contentType(MediaType.APPLICATION_JSON).content("{\"a\":1}"))
                .andExpect(content().string("{\"a\":1}"));

        Document record = awaitRecords(1).get(0);
        assertEquals("test", record.get("appId"));
        assertEquals("/echo?x=1", record.get("uri"));
        assertFalse(record.getString("traceId").isEmpty());
        // Not-before rather than after, since a fast call can start and end in the same
        // millisecond.
        assertFalse(record.getDate("endTime").before(record.getDate("startTime")));
        Document request = record.get("request", Document.class);
        assertEquals("POST", request.get("method"));
        assertEquals("/echo?x=1", request.get("url"));
        assertEquals(new Document("a", 1), request.get("body"));
        assertTrue(request.getList("header", Document.class)
                .contains(new Document("key", "X-Client").append("value", "tests")));
        Document response = record.get("response", Document.class);
        assertEquals(200, response.get("statusCode"));
        assertEquals(new Document("a", 1), response.get("body"));
    }

    @Test
    void recordAndErrorBodyCarryTheRequestsTraceId() throws Exception {
        // Extracts the traceId from the error JSON with a regex; the record must carry the same
        // id.
        String traceId = mockMvc.perform(get("/fail")).andReturn().getResponse().getContentAsString()
                .replaceAll(".*\"traceId\":\"([^\"]+)\".*", "$1");

        assertEquals(traceId, awaitRecords(1).get(0).get("traceId"));
    }

    @Test
    void skipsOptionsAndIgnoredUrls() throws Exception {
        // Three calls, one record expected: OPTIONS is skipped, and /api/health/check must be
        // skipped too, although the setting is "/Health" in another case.
        mockMvc.perform(options("/echo"));
        mockMvc.perform(get("/api/health/check"));
        mockMvc.perform(post("/echo").content("logged"));

        assertEquals("/echo", awaitRecords(1).get(0).get("uri"));
    }

    @Test
    void filtersAreNotRegisteredWhenTheLoggerIsNotEnabled() {
        // A bare context without athena.logger.enable=true, so the LogWebRequestFilter bean must
        // be absent.
        new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(EventBusConfiguration.class, HttpClientConfig.class,
                        ApiLoggerConfiguration.class))
                .run(context -> assertFalse(context.containsBean("LogWebRequestFilter")));
    }

    @Test
    void recordsAFailedChainWithStatus500AndRethrows() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/boom");
        request.setQueryString("x=1");

        // The chain throws; the filter must still write a record and let a ServletException reach
        // the caller.
        assertThrows(ServletException.class, () -> logWebRequestFilter.getFilter().doFilter(request,
                new MockHttpServletResponse(), (req, res) -> {
                    throw new ServletException("boom");
                }));

        Document record = awaitRecords(1).get(0);
        assertEquals("/boom", record.get("uri"));
        Document response = record.get("response", Document.class);
        // No status was ever set, so the record must show 500 plus an error entry.
        assertEquals(500, response.get("statusCode"));
        assertNotNull(response.get("error"));
    }

    @Test
    void getRequestParamsJoinsTheFirstValueOfEachParameter() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("a", "1");
        request.addParameter("b", "2", "3");

        // "b" has values "2" and "3" and only "2" is kept; with no parameters the result is an
        // empty string.
        assertEquals("a=1, b=2", LogWebRequestFilter.getRequestParams(request));
        assertEquals("", LogWebRequestFilter.getRequestParams(new MockHttpServletRequest()));
    }
}
