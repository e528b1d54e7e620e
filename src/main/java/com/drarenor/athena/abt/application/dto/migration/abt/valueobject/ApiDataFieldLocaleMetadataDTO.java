package com.drarenor.athena.abt.application.dto.migration.abt.valueobject;

import java.util.List;

import lombok.Data;

/**
 * Metadata of one field of an uploaded object; an array field holds its child fields in field.
 */
@Data
public class ApiDataFieldLocaleMetadataDTO {
    private String data_name;
    /**
     * A lower-case MetaDataType name, such as "number".
     */
    private String data_type;
    /**
     * "true" when the field is required.
     */
    private String required;
    private Boolean is_businesskey = false;
    private Boolean is_array = false;
    private List<ApiDataFieldLocaleMetadataDTO> field;
}
