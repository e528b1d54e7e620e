package com.drarenor.athena.abt.application.dto.migration.abt.api;

import java.util.Set;

import lombok.Data;

@Data
public class UploadParamDTO {
    /**
     * Fields required in the main sheet.
     */
    private Set<String> requiredFields;
    private ActionInfoDTO actionInfo = new ActionInfoDTO();
}
