package com.drarenor.athena.abt.core.meta.dto;

import com.drarenor.athena.abt.core.meta.enums.MetaDataType;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;

/**
 * Describes one field as a workbook column, or, for an array object, as a sheet of its own.
 */
@Data
public class CellTypeContainer {
    private String keyName;
    private String keyDescription;
    private MetaDataType protoType;
    /**
     * How a value of this field is written into its cell.
     */
    private CellType cellType;
    private CellStyle cellStyle;
    private List<CellTypeContainer> children;
    /**
     * precision[0] is the longest text a STRING field takes.
     */
    private Integer[] precision;
    private String dateFormat;
    /**
     * The options of the column's select list.
     */
    private String[] listEnum;
    private Boolean array = false;
    private Boolean businessKey = false;
    /**
     * Code to label, for writing ENUM values as "code.label".
     */
    private Map<String, String> dictMap;
    private List<DictionaryDTO> dictionaries;
}
