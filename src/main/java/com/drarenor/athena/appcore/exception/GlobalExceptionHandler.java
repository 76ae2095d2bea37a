/*
 * Catches any exception that escapes a controller and answers with a BaseResultDTO under HTTP 500.
 * defaultErrorHandler records the exception on the request and calls genErrorResult with the trace
 * id and request URL. genErrorResult gets a result from genError, adds PtxId and serverTime
 * entries, and logs it. genError picks an AppError factory by exception type and recurses through
 * wrapped BusinessExceptions. The class is also a ResponseBodyAdvice that accepts every body and
 * returns it unchanged.
 */
package com.drarenor.athena.appcore.exception;

import com.drarenor.athena.appcore.domain.BaseResultDTO;
import com.google.common.collect.Maps;
import com.galritor.agile.framework.core.dapper.log.JaMDC;
import com.galritor.agile.framework.core.util.JaThrowableUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
public class GlobalExceptionHandler implements ResponseBodyAdvice<Object> {

	private Logger logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);

	private static final String DEFAULT_ERROR_CODE = String.valueOf(HttpStatus.INTERNAL_SERVER_ERROR.value());
	/**
	 * Attached to the fixed log line that genErrorResult writes before the detailed error line.
	 */
	private static final Marker IMPORTANT_MARKER = MarkerFactory.getMarker("IMPORTANT");

	public static final String SERVER_TIME = "serverTime";
	private static final String DEFAULT_REQUEST_EXCEPTION_ATTRIBUTE_NAME = "request-exception";

	/**
	 * 兜底处理
	 *
	 * @param req the requests
	 * @param e   the exception
	 * @return BaseResultDTO
	 */
	@ExceptionHandler({Exception.class})
	@ResponseBody
	public ResponseEntity<BaseResultDTO> defaultErrorHandler(HttpServletRequest req, Exception e) {
		// Stores the exception under "request-exception" so later code handling the same request
		// can read it back as a request attribute.
		req.setAttribute(DEFAULT_REQUEST_EXCEPTION_ATTRIBUTE_NAME, e);

		// 写入结果 by rest
		String traceId = JaMDC.get();
		String path = req.getRequestURL().toString();

		BaseResultDTO baseResultDTO = genErrorResult(e, traceId, path);
		// The status is 500 for every exception, whatever error code the body carries.
		return new ResponseEntity(baseResultDTO, HttpStatus.INTERNAL_SERVER_ERROR);
	}

	/**
	 * 构建 错误 结果
	 *
	 * @param e       the exception
	 * @param traceId the request traceId
	 * @param path    the request path
	 * @return BaseResultDTO
	 */
	private BaseResultDTO genErrorResult(Exception e, String traceId, String path) {
		BaseResultDTO baseResultDTO = genError(path, traceId, e);
		logger.error(IMPORTANT_MARKER, "by EvaluatorFilter");
		// Makes sure a map exists before the puts below, since genError may return a result
		// without one.
		if (null == baseResultDTO.getErrorInstructors()) {
			baseResultDTO.setErrorInstructors(Maps.newHashMap());
		}
		baseResultDTO.getErrorInstructors().put("PtxId", MDC.get("PtxId"));
		// A serverTime already present in the result is kept; only a missing one gets the current
		// epoch milliseconds.
		if (null == baseResultDTO.getErrorInstructors().get(SERVER_TIME)) {
			baseResultDTO.getErrorInstructors().put(SERVER_TIME, System.currentTimeMillis());
		}
		// SLF4J treats the trailing e as the throwable, so the stack trace is logged after the
		// summary.
		logger.error("{}, error: ", baseResultDTO.getSummaryStr(), e);
		return baseResultDTO;
	}


	/**
	 * 生成 异常错误消息
	 *
	 * @param path    the request path
	 * @param traceId the request traceId
	 * @param e       the exception
	 * @return BaseResultDTO
	 */
	private BaseResultDTO genError(String path, String traceId, Exception e) {
		// 假如是 httpServer 错误异常
		if (e instanceof HttpServerErrorException) {
			return AppError.getError(path, traceId, (HttpServerErrorException) e);
		}
		// 假如是 httpClient 错误异常
		if (e instanceof HttpClientErrorException) {
			return AppError.getError(path, traceId, (HttpClientErrorException) e);
		}
		// 假如是 RestClientResponseException 错误异常
		if (e instanceof RestClientResponseException) {
			// Tested after the two HTTP error types, which both extend
			// RestClientResponseException; moved above them, this check would take both.
			return AppError.getError(path, traceId, (RestClientResponseException) e);
		}
		// 假如是 ResourceAccessException 错误异常
		if (e instanceof ResourceAccessException) {
			return AppError.getError(path, traceId, (ResourceAccessException) e);
		}

		// 假如是 MethodArgumentNotValidException 错误异常
		if (e instanceof MethodArgumentNotValidException) {
			StringBuilder builder = new StringBuilder();
			final MethodArgumentNotValidException methodArgumentNotValidException = (MethodArgumentNotValidException) e;
			final BindingResult result = methodArgumentNotValidException.getBindingResult();
			final List<FieldError> fieldErrors = result.getFieldErrors();
			for (FieldError error : fieldErrors) {
				// Each field error becomes one line; e.g. errors on name and age give "name :
				// <message>" and "age : <message>", each ending with the platform line separator.
				// Global object errors are not listed.
				builder.append(error.getField() + " : " + error.getDefaultMessage() + System.getProperty("line.separator"));
			}
			return AppError.genError(builder.toString(), path, traceId);
		}


		// 假如是 BusinessException user's exception
		if (e instanceof BusinessException) {
			BusinessException businessException = (BusinessException) e;
			// exception 包裹
			if (businessException.isWrapper()) {
				// The result comes from the cause, so a chain of wrappers is unwrapped one level
				// per recursive call.
				BaseResultDTO baseResult = genError(path, traceId, (Exception) businessException.getCause());
				// The cause's result is changed only when the wrapper has a non-blank errorCode;
				// e.g. cause code "404" with message "Not found", plus wrapper errorCode "E1" and
				// errorMessage "Load failed", give message "Load failed: 404, Not found" and code
				// "E1".
				if (StringUtils.isNotBlank(businessException.getErrorCode())) {

					Object errorMessage = baseResult.getErrorCode() + ", " + baseResult.getErrorMessage();
					if (null != businessException.getErrorMessage()) {
						errorMessage = businessException.getErrorMessage() + ": " + String.valueOf(errorMessage);
					}

					baseResult.setErrorMessage(errorMessage);

					final String errorCode = StringUtils.isNotBlank(businessException.getErrorCode()) ? businessException.getErrorCode() : baseResult.getErrorCode();

					baseResult.setErrorCode(errorCode);
				}
				return baseResult;
			} else {
				return AppError.getError(path, traceId, businessException);
			}
		}

		// 假如是 OperateException user's exception
		if (e instanceof OperateException) {
			return AppError.genError(((OperateException) e).code, e, path, traceId);
		}

		// Any other exception is reported through what JaThrowableUtil.getCause returns for it,
		// with no error code.
		Throwable cause = JaThrowableUtil.getCause(e);

		return AppError.genError(null, (Exception) cause, path, traceId);
	}


	@Override
	public boolean supports(final MethodParameter returnType, final Class<? extends HttpMessageConverter<?>> converterType) {
		// Returning true sends every controller response body through beforeBodyWrite.
		return true;
	}


	@Override
	public Object beforeBodyWrite(final Object body, final MethodParameter returnType, final MediaType selectedContentType,
								  final Class<? extends HttpMessageConverter<?>> selectedConverterType, final ServerHttpRequest request, final ServerHttpResponse response) {

		// The body is returned as is, so this advice leaves ordinary responses unchanged.
		return body;
	}

}
