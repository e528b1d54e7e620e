/*
 * Reads uploaded template sheets into row maps and decorates template columns with data
 * validations and header marks. On the read path, getMergedRegionMap collects the merged regions
 * and getAccuracyContextNum copies each region's top-left value across it and deletes blank rows.
 * readDataForImport then takes the second row as keys and reads from the third row until a row is
 * missing, converting values with importValue. Each excelRule method builds one constraint and
 * hands it to addValidation, which attaches an error box whose text MessageUtil looks up for the
 * given locale.
 */
package com.drarenor.athena.abt.application.utils;

import com.drarenor.athena.abt.application.dto.migration.abt.valueobject.ApiDataFieldLocaleMetadataDTO;
import com.drarenor.athena.abt.application.service.abt.migration.helpler.ExcelHelper;
import com.drarenor.athena.abt.core.meta.dto.CellTypeContainer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationConstraint.OperatorType;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.util.StringUtils;

/**
 * Sheet reading helpers and the data validations of template columns.
 */
public class ExcelUtil {
    /**
     * Gives the text a cell displays, so numbers, dates and booleans come out as they look in
     * Excel; a null cell gives "", which importValue and the blank-row check rely on.
     */
    private static final DataFormatter FORMATTER = new DataFormatter();
    /**
     * The largest number that Excel takes in a cell.
     */
    private static final String EXCEL_MAX_NUMBER = "9.99999999999999E+307";

    /**
     * The text inside the last "(...)" of a sheet name, else the whole name: "BOM信息维护(bom)"
     * gives "bom".
     */
    public static String getSheetNameInParens(String sheetName) {
        // Both ends use lastIndexOf, so "a(b)c)" gives "b)c", "x(a)(b)" gives "b", and a name with
        // no "(" or with ")" before "(" comes back whole.
        int start = sheetName.lastIndexOf('(');
        int end = sheetName.lastIndexOf(')');
        return start >= 0 && end > start ? sheetName.substring(start + 1, end) : sheetName;
    }

    /**
     * Each merged region as {firstRow, lastRow, firstCol, lastCol}, under its reference ("A3:A4").
     */
    public static Map<String, Integer[]> getMergedRegionMap(Sheet sheet) {
        Map<String, Integer[]> map = new HashMap<>();
        for (CellRangeAddress region : sheet.getMergedRegions()) {
            // The array order {firstRow, lastRow, firstCol, lastCol} is the one
            // getAccuracyContextNum indexes as region[0] to region[3].
            map.put(region.formatAsString(), new Integer[]{region.getFirstRow(), region.getLastRow(),
                    region.getFirstColumn(), region.getLastColumn()});
        }
        return map;
    }

    /**
     * Gives every cell of a merged region the value of its top-left cell, then removes each row
     * that holds no value, so that reading stops there. The sheet is changed in place and returned.
     */
    public static Sheet getAccuracyContextNum(Sheet sheet, Map<String, Integer[]> mergedRegionMap) {
        for (Integer[] region : mergedRegionMap.values()) {
            // A region whose top-left row or cell does not exist has no value to spread, so it is
            // skipped and left as it is.
            Cell first = sheet.getRow(region[0]) == null ? null : sheet.getRow(region[0]).getCell(region[2]);
            if (first == null) {
                continue;
            }
            for (int r = region[0]; r <= region[1]; r++) {
                // Missing rows and cells inside the region are created, so every position of a
                // merged block ends up holding the value.
                Row row = sheet.getRow(r) == null ? sheet.createRow(r) : sheet.getRow(r);
                for (int c = region[2]; c <= region[3]; c++) {
                    Cell cell = row.getCell(c) == null ? row.createCell(c) : row.getCell(c);
                    // The top-left cell is the source and is not overwritten.
                    if (cell == first) {
                        continue;
                    }
                    // Only string, numeric and boolean values are copied; for formula, blank or
                    // error cells the target keeps its value, but it still receives the style
                    // below.
                    switch (first.getCellType()) {
                        case STRING:
                            cell.setCellValue(first.getStringCellValue());
                            break;
                        case NUMERIC:
                            cell.setCellValue(first.getNumericCellValue());
                            break;
                        case BOOLEAN:
                            cell.setCellValue(first.getBooleanCellValue());
                            break;
                        default:
                            break;
                    }
                    // Copying the style keeps number and date formats, so FORMATTER shows the
                    // copied value exactly as it shows the original.
                    cell.setCellStyle(first.getCellStyle());
                }
            }
        }
        // Blank rows are collected first and removed after the loop, because removing rows while
        // iterating over the sheet would change the sequence being iterated.
        List<Row> emptyRows = new ArrayList<>();
        for (Row row : sheet) {
            boolean empty = true;
            for (Cell cell : row) {
                // A row counts as blank only if every cell shows only whitespace; a row with no
                // cells stays blank and is removed too.
                empty &= FORMATTER.formatCellValue(cell).trim().isEmpty();
            }
            if (empty) {
                emptyRows.add(row);
            }
        }
        // Removing a row leaves a gap, and the loop in readDataForImport stops at the first
        // missing row, so any rows after a blank one are never read.
        emptyRows.forEach(sheet::removeRow);
        return sheet;
    }

    /**
     * Reads a sheet as ExcelHelper.readData(Sheet) does, converting each column whose key is a
     * field's data_name by its data_type: "number" to BigDecimal, "boolean" to Boolean, "enum" to
     * the code before the first "." of "code.label". Other columns, and all when fields is null,
     * give the text the cell shows; an empty cell gives "".
     */
    public static List<Map> readDataForImport(Sheet sheet, List<ApiDataFieldLocaleMetadataDTO> fields) {
        // The caller's sheet is changed in place: merged cells are filled and blank rows removed
        // before any value is read.
        Sheet dataSheet = getAccuracyContextNum(sheet, getMergedRegionMap(sheet));
        // If two fields share a data_name, the later one's data_type wins.
        Map<String, String> dataTypes = new HashMap<>();
        if (fields != null) {
            fields.forEach(field -> dataTypes.put(field.getData_name(), field.getData_type()));
        }
        // Row 0 holds the display names and row 1 the field keys; the sheet must have this second
        // row.
        Row keyRow = dataSheet.getRow(1);
        List<Map> data = new LinkedList<>();
        // Data starts on the third row and ends at the first missing row.
        for (int rowIdx = 2; null != dataSheet.getRow(rowIdx); rowIdx++) {
            Map<String, Object> rowData = new HashMap<>();
            // Columns end at the first missing key cell, and each key cell must hold text.
            for (int i = 0; null != keyRow.getCell(i); i++) {
                String key = keyRow.getCell(i).getStringCellValue();
                Cell cell = dataSheet.getRow(rowIdx).getCell(i);
                // A key with no metadata gets a null type, so importValue returns the cell's
                // displayed text.
                rowData.put(key, importValue(cell, dataTypes.get(key)));
                // A cell comment, such as an error written on an earlier export, is returned
                // beside the value under the key plus the suffix.
                if (null != cell && null != cell.getCellComment()) {
                    rowData.put(key + ExcelHelper.ERROR_FIELD_SUFFIX, cell.getCellComment().getString().getString());
                }
            }
            data.add(rowData);
        }
        return data;
    }

    private static Object importValue(Cell cell, String dataType) {
        String text = FORMATTER.formatCellValue(cell);
        // An empty cell gives "" for every type, so a blank number column never reaches the
        // BigDecimal parse.
        if (text.isEmpty() || null == dataType) {
            return text;
        }
        switch (dataType) {
            case "number":
                // A numeric cell goes through NumberToTextConverter, so 12.5 becomes BigDecimal
                // "12.5" with no binary tail; a text cell is parsed from its trimmed text, so "3"
                // becomes 3, and text that is not a number makes BigDecimal throw.
                return new BigDecimal(cell.getCellType() == CellType.NUMERIC
                        ? NumberToTextConverter.toText(cell.getNumericCellValue()) : text.trim());
            case "boolean":
                // Boolean.valueOf ignores case, so "TRUE" or a true cell gives true and any other
                // text gives false.
                return Boolean.valueOf(text.trim());
            case "enum":
                // The limit of 2 splits only at the first dot: "1.Open" gives "1", "2" stays "2",
                // and ".x" gives "".
                return text.split("\\.", 2)[0];
            default:
                // Any other type, "date" among them, keeps the displayed text, so a date-styled
                // cell gives its formatted date.
                return text;
        }
    }

    /**
     * Key names of the business-key containers, in order.
     */
    public static List<String> getBusinessKeyList(List<CellTypeContainer> cellTypes) {
        // The order of cellTypes is kept, so keys built from this list line up with the
        // business-key columns.
        return cellTypes.stream().filter(CellTypeContainer::getBusinessKey).map(CellTypeContainer::getKeyName)
                .collect(Collectors.toList());
    }

    /**
     * Text of min to max characters.
     */
    public static void excelRuleStringLength(String locale, Sheet sheet, int min, int max,
                                             int firstRow, int lastRow, int firstCol, int lastCol) {
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // The bounds are passed as formula text, so 0 and 20 become "0" and "20".
        addValidation(locale, sheet, helper.createTextLengthConstraint(OperatorType.BETWEEN,
                String.valueOf(min), String.valueOf(max)), "excel.rule.stringLength", firstRow, lastRow, firstCol, lastCol);
    }

    /**
     * Any decimal number.
     */
    public static void excelRuleIsNumber(String locale, Sheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // Both bounds sit at the extremes of Excel's number range, so any number passes and only
        // non-numeric entries are rejected.
        addValidation(locale, sheet, helper.createDecimalConstraint(OperatorType.BETWEEN,
                "-" + EXCEL_MAX_NUMBER, EXCEL_MAX_NUMBER), "excel.rule.number",
                firstRow, lastRow, firstCol, lastCol);
    }

    /**
     * A date from start, up to end unless end is empty; both are yyyy-MM-dd, and dateFormat is
     * the column's format.
     */
    public static void excelRuleDateFormat(String locale, Sheet sheet, String start, String end, String dateFormat,
                                           int firstRow, int lastRow, int firstCol, int lastCol) {
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // java.sql.Date.valueOf accepts only yyyy-[m]m-[d]d and throws otherwise; the Excel serial
        // is written with String.valueOf, so it carries a ".0".
        String from = String.valueOf(DateUtil.getExcelDate(java.sql.Date.valueOf(start)));
        // A null or empty end leaves the range open above the start date.
        DataValidationConstraint constraint = !StringUtils.hasLength(end)
                ? helper.createDateConstraint(OperatorType.GREATER_OR_EQUAL, from, null, dateFormat)
                : helper.createDateConstraint(OperatorType.BETWEEN, from,
                String.valueOf(DateUtil.getExcelDate(java.sql.Date.valueOf(end))), dateFormat);
        addValidation(locale, sheet, constraint, "excel.rule.date", firstRow, lastRow, firstCol, lastCol);
    }

    /**
     * One of the options, picked from a list.
     */
    public static void excelRuleSelect(String locale, Sheet sheet, String[] options,
                                       int firstRow, int lastRow, int firstCol, int lastCol) {
        DataValidationHelper helper = sheet.getDataValidationHelper();
        addValidation(locale, sheet, helper.createExplicitListConstraint(options), "excel.rule.select",
                firstRow, lastRow, firstCol, lastCol);
    }

    /**
     * Every rule funnels through here, so the rectangle, the error box and the lookup of the title
     * and message keys are the same for all of them.
     */
    private static void addValidation(String locale, Sheet sheet, DataValidationConstraint constraint, String messageKey,
                                      int firstRow, int lastRow, int firstCol, int lastCol) {
        DataValidation validation = sheet.getDataValidationHelper().createValidation(constraint,
                new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol));
        // The error box is switched on so that Excel rejects an invalid entry and shows the
        // localized text.
        validation.setShowErrorBox(true);
        validation.createErrorBox(MessageUtil.getMessageByLocale("excel.rule.title", locale),
                MessageUtil.getMessageByLocale(messageKey, locale));
        sheet.addValidationData(validation);
    }

    /**
     * A red "*" followed by text in the given font, for the header of a required field.
     */
    public static XSSFRichTextString addRequiredMark(XSSFWorkbook wb, String text, Font font) {
        // Each call adds one more font to the workbook.
        XSSFFont red = wb.createFont();
        red.setColor(IndexedColors.RED.getIndex());
        XSSFRichTextString richText = new XSSFRichTextString("*" + text);
        // Font ranges end before their second index: for "Qty", [0,1) colours the "*" red and
        // [1,4) gives "Qty" the caller's font.
        richText.applyFont(0, 1, red);
        richText.applyFont(1, text.length() + 1, font);
        return richText;
    }
}
