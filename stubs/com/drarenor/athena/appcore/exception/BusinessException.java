/*
 * Stand-in for the maker's appcore library, which no registry serves: only what ExcelHelper calls.
 */
package com.drarenor.athena.appcore.exception;

import lombok.Getter;

/**
 * An unchecked error that carries a business error code beside its message.
 */
@Getter
public class BusinessException extends RuntimeException {
    private final String errCode;

    private BusinessException(String errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    public static BusinessException create(String errCode, String message) {
        return new BusinessException(errCode, message);
    }
}
