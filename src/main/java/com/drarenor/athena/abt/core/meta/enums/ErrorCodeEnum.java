package com.drarenor.athena.abt.core.meta.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ErrorCodeEnum {
    /**
     * The metadata of the uploaded object is missing.
     */
    NUM_500_0092("500_0092"),
    /**
     * The uploaded workbook does not follow the template.
     */
    NUM_500_0116("500_0116");

    private final String errCode;
}
