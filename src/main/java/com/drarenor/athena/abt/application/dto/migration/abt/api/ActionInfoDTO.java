package com.drarenor.athena.abt.application.dto.migration.abt.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class ActionInfoDTO {
    /**
     * Sheet name to the fields required in that sheet.
     */
    private Map<String, Set<String>> sheetRequiredFiled = new HashMap<>();
}
