package com.drarenor.athena.abt.core.meta.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One option of a field: its code and the value shown for it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DictionaryDTO {
    private String code;
    private String value;
}
