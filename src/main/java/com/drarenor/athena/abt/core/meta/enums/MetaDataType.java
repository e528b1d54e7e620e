package com.drarenor.athena.abt.core.meta.enums;

/**
 * Prototype of a field; ExcelHelper picks column styles and validations by it.
 */
public enum MetaDataType {
    STRING, NUMBER, DATE, BOOLEAN, OBJECT, ENUM
}
