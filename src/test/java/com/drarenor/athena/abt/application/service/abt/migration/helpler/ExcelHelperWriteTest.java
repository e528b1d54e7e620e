/*
 * Writes a workbook with ExcelHelper.createDataExcel, saves it to bytes and reopens it, so the
 * assertions see what a saved file holds. It then reads the file back with readRootData and
 * readHeaders. The second test calls the ExcelUtil rule methods directly with zh_CN and checks
 * each constraint, range and error text.
 */
package com.drarenor.athena.abt.application.service.abt.migration.helpler;

import static com.drarenor.athena.abt.application.service.abt.migration.helpler.ExcelTestData.array;
import static com.drarenor.athena.abt.application.service.abt.migration.helpler.ExcelTestData.byKey;
import static com.drarenor.athena.abt.application.service.abt.migration.helpler.ExcelTestData.field;
import static com.drarenor.athena.abt.application.service.abt.migration.helpler.ExcelTestData.map;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.athena.abt.application.utils.ExcelUtil;
import com.drarenor.athena.abt.core.meta.dto.CellTypeContainer;
import com.drarenor.athena.abt.core.meta.dto.DictionaryDTO;
import com.drarenor.athena.abt.core.meta.enums.MetaDataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationConstraint.OperatorType;
import org.apache.poi.ss.usermodel.DataValidationConstraint.ValidationType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExcelHelperWriteTest {
    private final ExcelHelper helper = new ExcelHelper();

    @Test
    void createDataExcelWritesAWorkbookThatReadsBack() throws Exception {
        CellTypeContainer id = field("id", MetaDataType.STRING, true);
        // A precision makes the id column get the text-length rule.
        id.setPrecision(new Integer[]{20});
        CellTypeContainer qty = field("qty", MetaDataType.NUMBER, false);
        qty.setCellType(CellType.NUMERIC);
        CellTypeContainer day = field("day", MetaDataType.DATE, false);
        day.setDateFormat("yyyy-mm-dd");
        CellTypeContainer active = field("active", MetaDataType.BOOLEAN, false);
        active.setCellType(CellType.BOOLEAN);
        active.setListEnum(new String[]{"TRUE", "FALSE"});
        CellTypeContainer status = field("status", MetaDataType.ENUM, false);
        // The select list for status holds "code.label" options; dictMap turns a written code of
        // "1" into "1.Open".
        status.setListEnum(new String[]{"1.Open", "2.Closed"});
        status.setDictMap(Collections.singletonMap("1", "Open"));
        status.setDictionaries(asList(new DictionaryDTO("1", "Open")));
        CellTypeContainer lineQty = field("lineQty", MetaDataType.NUMBER, false);
        lineQty.setCellType(CellType.NUMERIC);
        Map<String, CellTypeContainer> containers = byKey(id, qty, day, active, status,
                array("lines", field("lineNo", MetaDataType.STRING, true), lineQty));
        List<String> keys = new ArrayList<>(containers.keySet());
        Map<String, String> headers = keys.stream().collect(Collectors.toMap(key -> key, key -> key + " name"));
        List<Map<String, Object>> rows = asList(
                map("id", "O1", "qty", 12, "day", "2024-01-05", "active", true, "status", "1", "status_error_msg", "closed?",
                        "lines", new ArrayList<>(asList(map("lineNo", "L1", "lineQty", 2.5)))),
                map("id", "O2", "qty", 3, "day", "2024-02-01", "active", false, "status", "", "lines", new ArrayList<>()));
        Workbook written = new XSSFWorkbook();

        helper.createDataExcel(ExcelHelper.getSheetName("order", "Orders", true), "en_US", 2, keys, containers, headers, rows,
                written, asList(id), 0, null, null);
        // The workbook is saved and reopened, so only what survives the file format is checked.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        written.write(file);
        Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(file.toByteArray()));

        assertEquals(asList("Orders(order)", "LINES(lines)"), asList(wb.getSheetName(0), wb.getSheetName(1)));
        // One rule per column of id, qty, day, active and status, in that order; the array column
        // gets none.
        assertEquals(asList(ValidationType.TEXT_LENGTH, ValidationType.DECIMAL, ValidationType.DATE, ValidationType.LIST, ValidationType.LIST),
                wb.getSheetAt(0).getDataValidations().stream().map(v -> v.getValidationConstraint().getValidationType()).collect(Collectors.toList()));
        // The error text comes from the en_US bundle, the locale passed to createDataExcel.
        assertEquals("The text is too long for this column.", wb.getSheetAt(0).getDataValidations().get(0).getErrorBoxText());
        List<Map> read = helper.readRootData(wb, "order", containers);
        // readRootData does not convert values: qty is a Double, the boolean reads as "TRUE", the
        // enum keeps "1.Open", and the line row carries its parent id.
        assertEquals(asList(
                map("id", "O1", "qty", 12.0, "day", "2024-01-05", "active", "TRUE", "status", "1.Open", "status_error_msg", "closed?",
                        "lines", asList(map("id", "O1", "lineNo", "L1", "lineQty", 2.5))),
                map("id", "O2", "qty", 3.0, "day", "2024-02-01", "active", "FALSE", "status", "", "lines", asList())), read);
        List<String> headerKeys = new ArrayList<>();
        List<Map> readHeaders = helper.readHeaders(wb, containers, headerKeys, asList("id"));
        assertEquals(asList("id", "qty", "day", "active", "status"), headerKeys);
        assertEquals(map("key", "id", "name", "id name", "dataType", "string"), readHeaders.get(0));
        // The child sheet's headers are its keys in upper case, and the parent key id comes first.
        assertEquals(map("key", "lines", "name", "LINES", "headers", asList(map("key", "id", "name", "ID", "dataType", "string"),
                map("key", "lineNo", "name", "LINENO", "dataType", "string"), map("key", "lineQty", "name", "LINEQTY", "dataType", "number"))),
                readHeaders.get(5));
    }

    @Test
    void validationRulesCoverTheirRowsAndColumnsWithLocalizedErrors() {
        Sheet sheet = new XSSFWorkbook().createSheet("rules");
        // Rows 2 to 65536 in 0-based terms appear below as A3:A65537, since the range strings
        // count from 1.
        ExcelUtil.excelRuleStringLength("zh_CN", sheet, 0, 20, 2, 65536, 0, 0);
        ExcelUtil.excelRuleIsNumber("zh_CN", sheet, 2, 65536, 1, 1);
        // An empty end makes a GREATER_OR_EQUAL rule with no second formula.
        ExcelUtil.excelRuleDateFormat("zh_CN", sheet, "1720-01-01", "", "yyyy-mm-dd", 2, 65536, 2, 2);
        ExcelUtil.excelRuleDateFormat("zh_CN", sheet, "2000-01-01", "2000-12-31", "yyyy-mm-dd", 2, 65536, 3, 3);
        ExcelUtil.excelRuleSelect("zh_CN", sheet, new String[]{"TRUE", "FALSE"}, 2, 65536, 4, 4);
        List<? extends DataValidation> validations = sheet.getDataValidations();

        assertEquals(asList(
                        asList(ValidationType.TEXT_LENGTH, OperatorType.BETWEEN, "0", "20", "文本长度超出本列限制。", "A3:A65537"),
                        asList(ValidationType.DECIMAL, OperatorType.BETWEEN, "-9.99999999999999E+307", "9.99999999999999E+307", "本列只能填写数字。", "B3:B65537"),
                        asList(ValidationType.DATE, OperatorType.GREATER_OR_EQUAL, "-1.0", null, "本列只能按格式填写日期。", "C3:C65537"),
                        asList(ValidationType.DATE, OperatorType.BETWEEN, "36526.0", "36891.0", "本列只能按格式填写日期。", "D3:D65537")),
                validations.subList(0, 4).stream().map(v -> {
                    DataValidationConstraint constraint = v.getValidationConstraint();
                    return Arrays.asList(constraint.getValidationType(), constraint.getOperator(), constraint.getFormula1(),
                            constraint.getFormula2(), v.getErrorBoxText(), v.getRegions().getCellRangeAddress(0).formatAsString());
                }).collect(Collectors.toList()));
        // The select rule is checked on its own, because a list has no formulas to compare, only
        // its explicit values.
        assertEquals(asList("TRUE", "FALSE"), asList(validations.get(4).getValidationConstraint().getExplicitListValues()));
    }
}
