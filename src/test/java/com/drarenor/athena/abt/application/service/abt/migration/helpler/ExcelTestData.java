/*
 * Test fixture helpers that turn varargs literals into Apache POI sheets, insertion-ordered maps
 * and CellTypeContainer trees. row packs one value array for sheet, field sets the defaults that
 * array builds on, and byKey indexes containers by key name.
 */
package com.drarenor.athena.abt.application.service.abt.migration.helpler;

import com.drarenor.athena.abt.core.meta.dto.CellTypeContainer;
import com.drarenor.athena.abt.core.meta.enums.MetaDataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Builds the sheets, maps and containers that the tests read and write.
 */
final class ExcelTestData {

    static Object[] row(Object... values) {
        // Returns the varargs array itself, so sheet can take each row as a plain Object array.
        return values;
    }

    /**
     * One row a value array: numbers as numeric cells, booleans as boolean cells, null as a blank cell.
     */
    static Sheet sheet(Workbook wb, String name, Object[]... rows) {
        Sheet sheet = wb.createSheet(name);
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                Object value = rows[r][c];
                // A cell is created even for null, so a null leaves a blank cell rather than a gap
                // in the row.
                Cell cell = row.createCell(c);
                if (value instanceof Number) {
                    // Every number is stored as a double, so Integer 3 becomes the numeric cell
                    // 3.0.
                    cell.setCellValue(((Number) value).doubleValue());
                } else if (value instanceof Boolean) {
                    cell.setCellValue((Boolean) value);
                } else if (value != null) {
                    // Values must be a Number, a Boolean, a String or null, since anything else
                    // fails this cast.
                    cell.setCellValue((String) value);
                }
            }
        }
        return sheet;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments alternate key then value, so map("a", 1, "b", 2) gives {a=1, b=2} in that
        // order; an odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * A field described as its key in capitals, written as text.
     */
    static CellTypeContainer field(String key, MetaDataType type, boolean businessKey) {
        CellTypeContainer container = new CellTypeContainer();
        container.setKeyName(key);
        container.setKeyDescription(key.toUpperCase());
        container.setProtoType(type);
        container.setCellType(CellType.STRING);
        container.setBusinessKey(businessKey);
        return container;
    }

    static CellTypeContainer array(String key, CellTypeContainer... children) {
        CellTypeContainer container = field(key, MetaDataType.OBJECT, false);
        container.setArray(true);
        // Children go into a new ArrayList, which can be resized later, unlike the fixed-size list
        // from Arrays.asList.
        container.setChildren(new ArrayList<>(Arrays.asList(children)));
        return container;
    }

    static Map<String, CellTypeContainer> byKey(CellTypeContainer... containers) {
        Map<String, CellTypeContainer> map = new LinkedHashMap<>();
        // On a duplicate key name the later container replaces the earlier but keeps its first
        // position.
        Arrays.stream(containers).forEach(container -> map.put(container.getKeyName(), container));
        return map;
    }
}
