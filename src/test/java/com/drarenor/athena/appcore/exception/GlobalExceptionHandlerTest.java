/*
 * Tests the global exception handler two ways. Through MockMvc, /fail must become a 500 JSON body.
 * defaultErrorHandler is also called directly with one exception of each kind it handles, and the
 * code, message and type it puts into BaseResultDTO are checked. A last test covers the
 * BusinessException factories and the default message picked by the current locale.
 */
package com.drarenor.athena.appcore.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.drarenor.athena.appcore.MongoTestSupport;
import com.drarenor.athena.appcore.domain.BaseResultDTO;

import java.io.IOException;
import java.util.Locale;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

class GlobalExceptionHandlerTest extends MongoTestSupport {

    @Autowired
    MockMvc mockMvc;

    @Test
    void controllerExceptionBecomesAnErrorBody() throws Exception {
        mockMvc.perform(get("/fail"))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.errorCode").value("E001"))
                .andExpect(jsonPath("$.errorMessage").value("Example failure"))
                .andExpect(jsonPath("$.path").value("http://localhost/fail"))
                .andExpect(jsonPath("$.traceId").isNotEmpty())
                .andExpect(jsonPath("$.errorInstructors.serverTime").isNumber())
                .andExpect(jsonPath("$.errorInstructors.PtxId").hasJsonPath());
    }

    static Stream<Arguments> exceptions() throws NoSuchMethodException {
        // Null headers, body and charset are accepted; the status text "Not Found" becomes the
        // expected message.
        HttpClientErrorException notFound = HttpClientErrorException.create(HttpStatus.NOT_FOUND, "Not Found", null, null, null);
        BeanPropertyBindingResult bindingResult = new BeanPropertyBindingResult(new Object(), "form");
        bindingResult.addError(new FieldError("form", "name", "must not be blank"));
        bindingResult.addError(new FieldError("form", "age", "too small"));
        // Each field error's line must end with the platform line separator, so the expected text
        // is built with it.
        String newLine = System.getProperty("line.separator");
        BusinessException wrapper = BusinessException.create("E1", "Load failed", notFound);
        // A wrapper is expected to prefix its own message to the cause's status, as "Load failed:
        // 404, Not Found"; bareWrapper, created without a code, must give the cause's "404" and
        // "Not Found" alone.
        wrapper.setWrapper(true);
        BusinessException bareWrapper = BusinessException.create("Load failed", notFound);
        bareWrapper.setWrapper(true);
        // Each row gives the exception, then the expected errorCode, errorMessage and errorType.
        // The CallApiException and DesignerException rows expect "500" even though "C1" and "D1"
        // were passed; CallApiException's message must come from its cause.
        return Stream.of(
                Arguments.of(notFound, "404", "Not Found", null),
                Arguments.of(HttpServerErrorException.create(HttpStatus.BAD_GATEWAY, "Bad Gateway", null, null, null),
                        "502", "Bad Gateway", null),
                Arguments.of(new ResourceAccessException("Connection refused"), "500", "Connection refused", null),
                Arguments.of(new MethodArgumentNotValidException(new MethodParameter(
                                Object.class.getMethod("equals", Object.class), 0), bindingResult),
                        "500", "name : must not be blank" + newLine + "age : too small" + newLine, null),
                Arguments.of(BusinessException.create("E2", "Bad input", "WARN"), "E2", "Bad input", "WARN"),
                Arguments.of(wrapper, "E1", "Load failed: 404, Not Found", null),
                Arguments.of(bareWrapper, "404", "Not Found", null),
                Arguments.of(new OperateException("OP1", "Not allowed"), "OP1", "Not allowed", null),
                Arguments.of(new CallApiException("C1", "Call failed", new IOException("timed out")), "500", "timed out", null),
                Arguments.of(new DesignerException("D1", "Design invalid"), "500", "Design invalid", null));
    }

    @ParameterizedTest
    @MethodSource("exceptions")
    void eachExceptionGetsItsResult(Exception e, String errorCode, Object errorMessage, String errorType) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/orders");

        ResponseEntity<BaseResultDTO> response = new GlobalExceptionHandler().defaultErrorHandler(request, e);

        // Every row must be answered with status 500, whatever code the body carries.
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, response.getStatusCode());
        assertEquals(errorCode, response.getBody().getErrorCode());
        assertEquals(errorMessage, response.getBody().getErrorMessage());
        assertEquals(errorType, response.getBody().getErrorType());
        assertEquals("http://localhost/orders", response.getBody().getPath());
    }

    @Test
    void factoriesKeepCodeAndCauseAndFillTheLocaleMessage() {
        // An int code must be kept as a number by getCode and as its decimal text by getErrorCode.
        assertEquals(404, BusinessException.create(404, "Not here").getCode());
        assertEquals("404", BusinessException.create(404, "Not here").getErrorCode());
        IOException cause = new IOException("disk");
        assertSame(cause, BusinessException.create("E1", "Load failed", cause).getCause());
        try {
            LocaleContextHolder.setLocale(Locale.TAIWAN);
            // An empty or null message must be replaced by the locale's default text; France, with
            // none of its own, must get the same text as the simplified Chinese default.
            assertEquals("頁面出現異常，請聯系客服！", BusinessException.create("").getErrorMessage());
            LocaleContextHolder.setLocale(Locale.US);
            assertEquals("The page is abnormal, please contact customer service!",
                    BusinessException.create("E1", (String) null).getErrorMessage());
            LocaleContextHolder.setLocale(Locale.FRANCE);
            assertEquals("页面出现异常，请联系客服！", BusinessException.create("").getErrorMessage());
        } finally {
            // LocaleContextHolder is thread-bound, so a leftover locale would change messages in
            // later tests on this thread.
            LocaleContextHolder.resetLocaleContext();
        }
    }
}
