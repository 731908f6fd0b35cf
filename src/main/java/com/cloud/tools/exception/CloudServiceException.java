/*
 * Checked exception whose message joins an error code and its text as "code: message".
 */
package com.cloud.tools.exception;

/**
 * 业务异常：错误码和错误信息
 */
public class CloudServiceException extends Exception {

    public CloudServiceException(String code, String message) {
        super(code + ": " + message);
    }
}
