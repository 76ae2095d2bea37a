/*
 * Carries a business failure from service code to the global exception handler, which turns it
 * into an error response. Instances are built through the static create overloads, and each of
 * them funnels into the seven-argument factory. That factory sets code, errorCode, errorType,
 * description and statusDescription, passes description to the base constructor as the message,
 * and fills in a localized default when errorMessage is empty. The overloads without errorType go
 * through the six-argument form, which logs the cause first. status, wrapper and errorInstructors
 * are set only through their setters.
 */
package com.drarenor.athena.appcore.exception;

import com.galritor.agile.framework.core.dapper.log.JaLog;
import com.galritor.agile.framework.meta.exception.JaBaseException;

import java.util.Map;
import java.util.Objects;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.StringUtils;

public class BusinessException extends JaBaseException {

	/**
	 * Package-private, unlike the other fields; the overloads without an explicit code set it to
	 * 500.
	 */
	Integer code;

	private Integer status;

	/**
	 * 得到状态描述信息
	 * 举例: Internal Server Error
	 * Usage: next to status,  gives more information about the status.
	 */
	private String statusDescription;

	private String errorCode;

	private Object errorMessage;

	private String errorType;

	private Map<String, Object> errorInstructors;

	private String description;

	/**
	 * When true, the global handler builds the response from getCause() and overlays this
	 * exception's errorCode and errorMessage on it only if errorCode is non-blank.
	 */
	private boolean wrapper;


	private BusinessException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Leaves every field null and wrapper false; the caller must fill them in through the setters.
	 */
	public BusinessException() {
	}

	public static BusinessException create(Integer code, String errorCode, Object errorMessage, String description,
										   String statusDescription, String errorType, Throwable e) {

		BusinessException businessException = new BusinessException(description, e);
		businessException.setCode(code);
		businessException.setErrorCode(errorCode);
		// Spring's isEmpty(Object) is true for null and for "", so either one gets a default text
		// chosen by the current locale: Traditional Chinese for zh_TW, English for en_US, and the
		// Simplified Chinese text for any other locale. Both the underscore and the hyphen
		// spellings are matched.
		if(StringUtils.isEmpty(errorMessage)){
			String locale = LocaleContextHolder.getLocale().toString();
			errorMessage = "页面出现异常，请联系客服！";
			if(Objects.equals(locale,"zh_TW") || Objects.equals(locale,"zh-TW")){
				errorMessage = "頁面出現異常，請聯系客服！";
			}
			if(Objects.equals(locale,"en_US") || Objects.equals(locale,"en-US")){
				errorMessage = "The page is abnormal, please contact customer service!";
			}
		}
		businessException.setErrorType(errorType);
		businessException.setErrorMessage(errorMessage);
		businessException.setDescription(description);
		businessException.setStatusDescription(statusDescription);
		return businessException;
	}

	/**
	 * Passes code and cause on to the main factory, with no errorType.
	 */
	public static BusinessException create(Integer code, String errorCode, Object errorMessage, String description,
										   String statusDescription, Throwable e) {

		// Logs at info level on every call, also when e is null, as happens for create(String).
		JaLog.info("BusinessException create add cause", e);
		return create(code, errorCode, errorMessage, description, statusDescription, null, e);
	}

	public static BusinessException create(String message) {
		// The message fills both errorMessage and description, with code 500 and no errorCode.
		return create(500, null, message, message, "", null);
	}

	public static BusinessException create(Throwable cause) {
		// Cause must not be null. It is logged and attached.
		return create(500, null, null, cause.getMessage(), "", cause);
	}

	public static BusinessException create(Integer code, String message) {
		// Code must not be null. Its text becomes errorCode, e.g. 404 gives "404".
		return create(code, code.toString(), message, message, "", null);
	}

	public static BusinessException create(String errorCode, String message) {
		return create(500, errorCode, message, message, "", null);
	}

	public static BusinessException create(String errorCode, String message, String errorType) {
		// Goes straight to the seven-argument factory, so no info log is written.
		return create(500, errorCode, message, message, "", errorType, null);
	}

	public static BusinessException create(String errorCode, String message, String errorType, Throwable cause) {
		return create(500, errorCode, message, message, "", errorType, cause);
	}

	public static BusinessException create(String errorCode, String message, Throwable cause) {
		return create(500, errorCode, message, message, "", cause);
	}

	public static BusinessException create(Integer code, String errorCode, String message) {
		return create(code, errorCode, message, message, "", null);
	}

	public static BusinessException create(Integer code, String errorCode, String message, Throwable cause) {
		return create(code, errorCode, message, message, "", cause);
	}

	public static BusinessException create(String message, Throwable cause) {
		return create(500, null, message, message, "", cause);
	}

	/**
	 * The Integer becomes only the errorCode text while code stays 500; e.g. create(404, "gone",
	 * c) gives code 500 and errorCode "404".
	 */
	public static BusinessException create(Integer errorCode, String message, Throwable cause) {
		return create(500, errorCode.toString(), message, message, "", cause);
	}

	private BusinessException(Throwable cause) {
		super(cause);
	}

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	private BusinessException(String message) {
		super(message);
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public Object getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(Object errorMessage) {
		this.errorMessage = errorMessage;
	}


	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isWrapper() {
		return wrapper;
	}

	public void setWrapper(boolean wrapper) {
		this.wrapper = wrapper;
	}

    public Map<String, Object> getErrorInstructors() {
        return errorInstructors;
    }

    public void setErrorInstructors(Map<String, Object> errorInstructors) {
        this.errorInstructors = errorInstructors;
    }
}
