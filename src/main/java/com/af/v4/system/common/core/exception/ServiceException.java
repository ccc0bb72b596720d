/*
 * Unchecked business exception that carries a numeric status code, such as 404 or 500, next to its
 * message.
 */
package com.af.v4.system.common.core.exception;

/**
 * @Description: 业务异常
 */
public class ServiceException extends RuntimeException {

    private final Integer code;

    public ServiceException(String msg, Integer code) {
        super(msg);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
