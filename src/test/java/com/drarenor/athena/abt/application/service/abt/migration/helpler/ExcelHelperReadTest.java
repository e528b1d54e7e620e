/*
 * Tests ExcelHelper's read methods on in-memory XSSF workbooks built with the ExcelTestData
 * helpers. Row 0 holds display names, row 1 the field keys, and data rows follow. Child sheets are
 * named "Label(key)", and the key in parentheses becomes the attribute or the map key. Tests that
 * check localized errors set the thread's locale, and resetLocale clears it after each test.
 */
package com.drarenor.athena.abt.application.service.abt.migration.helpler;

import static com.drarenor.athena.abt.application.service.abt.migration.helpler.ExcelTestData.array;
import static com.drarenor.athena.abt.application.service.abt.migration.helpler.ExcelTestData.byKey;
import static com.drarenor.athena.abt.application.service.abt.migration.helpler.ExcelTestData.field;
import static com.drarenor.athena.abt.application.service.abt.migration.helpler.ExcelTestData.map;
import static com.drarenor.athena.abt.application.service.abt.migration.helpler.ExcelTestData.row;
import static com.drarenor.athena.abt.application.service.abt.migration.helpler.ExcelTestData.sheet;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.athena.abt.application.dto.migration.abt.api.UploadParamDTO;
import com.drarenor.athena.abt.application.dto.migration.abt.valueobject.ApiDataFieldLocaleMetadataDTO;
import com.drarenor.athena.abt.application.utils.ExcelHellper;
import com.drarenor.athena.abt.core.meta.dto.CellTypeContainer;
import com.drarenor.athena.abt.core.meta.dto.DictionaryDTO;
import com.drarenor.athena.abt.core.meta.enums.MetaDataType;
import com.drarenor.athena.appcore.exception.BusinessException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;

class ExcelHelperReadTest {
    /**
     * JUnit creates a new instance for each test, so every test starts with a fresh helper and an
     * empty workbook.
     */
    private final ExcelHelper helper = new ExcelHelper();
    private final Workbook wb = new XSSFWorkbook();

    @AfterEach
    void resetLocale() {
        // LocaleContextHolder is bound to the thread, so a locale left over would change the
        // message language in later tests.
        LocaleContextHolder.resetLocaleContext();
    }

    @Test
    void readDataFillsMergedCellsKeepsCommentsAndStopsAtFirstEmptyRow() {
        // Row 4 is blank, so the "B" row after it is never read.
        Sheet sheet = sheet(wb, "sheet1", row("Code", "Qty", "Note"), row("code", "qty", "note"),
                row("A", 12, "n1"), row(null, 13, "n2"), row(null, null, ""), row("B", 14, "n4"));
        // The merge covers column 0 of rows 2 and 3, so row 3's missing code is read as "A".
        sheet.addMergedRegion(new CellRangeAddress(2, 3, 0, 0));
        ExcelHellper.addComment(sheet.getRow(2).getCell(2), "too short", ".xlsx");

        // Numbers come back as Double, the comment appears only on the first row as
        // note_error_msg, and reading stops before "B".
        assertEquals(asList(map("code", "A", "qty", 12.0, "note", "n1", "note_error_msg", "too short"),
                map("code", "A", "qty", 13.0, "note", "n2")), helper.readData(sheet));
    }

    @Test
    void readDataWithKeysNamesColumnsByTheCallersKeys() {
        Sheet sheet = sheet(wb, "sheet1", row("Code", "Active"), row("x", "y"), row("A", true));

        // The caller's keys replace the "x" and "y" in row 1, and a boolean cell stays a Boolean.
        assertEquals(asList(map("code", "A", "active", true)), helper.readData(sheet, asList("code", "active")));
    }

    @Test
    void readHeadersOfSheetGivesKeysAndNames() {
        List<String> headerKeys = new ArrayList<>();
        // headerKeys is an output list that the call fills with the row 1 keys, in column order.
        List<Map> headers = helper.readHeaders(sheet(wb, "sheet1", row("Code", "Name"), row("code", "name")), headerKeys);

        assertEquals(asList("code", "name"), headerKeys);
        assertEquals(asList(map("key", "code", "name", "Code"), map("key", "name", "name", "Name")), headers);
    }

    @Test
    void readWorkbookAttachesBodyRowsByMainKeys() {
        sheet(wb, "sheet1", row("A", "B", "Name"), row("a", "b", "name"), row("A1", "B2", "x"), row("A9", "B9", "y"));
        // In the body sheet, only the first and third rows match the main row A1/B2; the A1/B9 row
        // matches no main row.
        sheet(wb, "Lines(lines)", row("A", "B", "Qty"), row("a", "b", "qty"),
                row("A1", "B2", 1), row("A1", "B9", 2), row("A1", "B2", 3));

        List<Map> rows = helper.readData(wb, asList("a", "b", "name"), asList("a", "b"));

        // Body rows are attached without their join columns a and b, and unmatched body rows are
        // dropped.
        assertEquals(map("a", "A1", "b", "B2", "name", "x", "lines", asList(map("qty", 1.0), map("qty", 3.0))), rows.get(0));
        // A main row with no body rows gets an empty list rather than no entry.
        assertEquals(Collections.emptyList(), rows.get(1).get("lines"));
    }

    @Test
    void readRootDataNestsRowsByBusinessKeysToAnyDepth() {
        sheet(wb, "Orders(order)", row("Id", "Name"), row("id", "name"), row("O1", "first"), row("O2", "second"));
        sheet(wb, "Lines(lines)", row("Id", "Line"), row("id", "lineNo"), row("O1", "L1"), row("O2", "L2"), row("O2", "L3"));
        sheet(wb, "Serials(serials)", row("Line", "Serial"), row("lineNo", "sn"), row("L2", "S1"), row("L2", "S2"));
        // Lines join orders by the root's business key id, and serials join lines by lineNo, which
        // gives three levels of nesting.
        CellTypeContainer lines = array("lines", field("lineNo", MetaDataType.STRING, true),
                array("serials", field("sn", MetaDataType.STRING, false)));

        List<Map> rows = helper.readRootData(wb, "order",
                byKey(field("id", MetaDataType.STRING, true), field("name", MetaDataType.STRING, false), lines));

        // Unlike the keyed readData, nested rows keep their parent's key fields, and a line with
        // no serials gets an empty list.
        assertEquals(asList(
                map("id", "O1", "name", "first", "lines", asList(map("id", "O1", "lineNo", "L1", "serials", asList()))),
                map("id", "O2", "name", "second", "lines", asList(
                        map("id", "O2", "lineNo", "L2", "serials", asList(map("lineNo", "L2", "sn", "S1"), map("lineNo", "L2", "sn", "S2"))),
                        map("id", "O2", "lineNo", "L3", "serials", asList())))), rows);
    }

    @Test
    void readExcelHeadersGivesEverySheetsKeysOrTheLocalizedTemplateError() {
        sheet(wb, "sheet1", row("Id"), row("id"));
        sheet(wb, "Lines(lines)", row("Id", "Line"), row("id", "lineNo"));
        // The first sheet is returned under the root name passed in, and the others under the name
        // in their parentheses.
        assertEquals(map("order", asList("id"), "lines", asList("id", "lineNo")), helper.readExcelHeaders(wb, "order"));

        // A sheet with only a names row and no key row makes the whole workbook fail.
        sheet(wb, "Broken(broken)", row("Id"));
        LocaleContextHolder.setLocale(Locale.ENGLISH);
        BusinessException en = assertThrows(BusinessException.class, () -> helper.readExcelHeaders(wb, "order"));
        LocaleContextHolder.setLocale(Locale.SIMPLIFIED_CHINESE);
        BusinessException zh = assertThrows(BusinessException.class, () -> helper.readExcelHeaders(wb, "order"));

        assertEquals("500_0116", en.getErrCode());
        assertEquals("The workbook does not follow the upload template: every sheet needs the field keys in its second row.", en.getMessage());
        // The same failure gives its message in whichever locale the thread holds.
        assertEquals("上传的文件与导入模板不符：每个工作表的第二行须为字段编码。", zh.getMessage());
    }

    @Test
    void readExcelDataGivesEverySheetsRowsUnderItsName() {
        sheet(wb, "sheet1", row("Id"), row("id"), row("O1"));
        sheet(wb, "Lines(lines)", row("Line"), row("lineNo"), row("L1"), row("L2"));

        assertEquals(map("order", asList(map("id", "O1")), "lines", asList(map("lineNo", "L1"), map("lineNo", "L2"))),
                helper.readExcelData(wb, "order"));
    }

    @Test
    void getSheetMetadataMapGivesChildSheetsTheParentKeysAndRequiredFields() {
        sheet(wb, "sheet1", row("Id"), row("id"));
        sheet(wb, "Lines(lines)", row("Line"), row("lineNo"));
        ApiDataFieldLocaleMetadataDTO id = meta("id", "string", "true", null);
        id.setIs_businesskey(true);
        ApiDataFieldLocaleMetadataDTO lines = meta("lines", "object", null,
                asList(meta("lineNo", "string", "true", null), meta("qty", "number", null, null)));
        lines.setIs_array(true);
        ApiDataFieldLocaleMetadataDTO main = meta("order", "object", null, asList(id, meta("name", "string", null, null), lines));
        UploadParamDTO uploadParam = new UploadParamDTO();
        uploadParam.setRequiredFields(new HashSet<>(asList("id")));

        Map<String, List<ApiDataFieldLocaleMetadataDTO>> sheetMetadata = helper.getSheetMetadataMap(wb, main, uploadParam);

        assertEquals(asList("id", "name", "lines"), names(sheetMetadata.get("sheet1")));
        // The child sheet gets the parent's business key id appended after its own fields.
        assertEquals(asList("lineNo", "qty", "id"), names(sheetMetadata.get("lines")));
        // The main sheet's required set comes from uploadParam; the child's set comes from fields
        // whose required is "true" plus the parent key.
        assertEquals(map("sheet1", new HashSet<>(asList("id")), "lines", new HashSet<>(asList("id", "lineNo"))),
                uploadParam.getActionInfo().getSheetRequiredFiled());
        // The field list of the metadata passed in is left unchanged; the appended id goes only
        // into the sheet's list.
        assertEquals(asList("lineNo", "qty"), names(main.getField().get(2).getField()));

        LocaleContextHolder.setLocale(Locale.ENGLISH);
        // Null metadata fails with error 500_0092.
        BusinessException e = assertThrows(BusinessException.class, () -> helper.getSheetMetadataMap(wb, null, uploadParam));
        assertEquals("500_0092", e.getErrCode());
        assertEquals("The metadata of this object is missing or has no fields.", e.getMessage());
    }

    @Test
    void readExcelDataForImportConvertsValuesByDataType() {
        Sheet main = sheet(wb, "sheet1", row("Qty", "Active", "Status", "Name", "Day"), row("qty", "active", "status", "name", "day"),
                row(12.5, "TRUE", "1.Open", 7, 45296), row("3", false, "2", "", null));
        CellStyle dateStyle = wb.createCellStyle();
        dateStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
        Cell day = main.getRow(2).getCell(4);
        day.setCellStyle(dateStyle);
        sheet(wb, "Lines(lines)", row("Qty"), row("qty"), row(12));
        List<ApiDataFieldLocaleMetadataDTO> fields = asList(meta("qty", "number", null, null), meta("active", "boolean", null, null),
                meta("status", "enum", null, null), meta("name", "string", null, null), meta("day", "date", null, null));

        // Metadata is given only for "sheet1", so the "lines" sheet is read without conversion and
        // its 12 comes back as the text "12".
        Map<String, List<Map>> data = helper.readExcelDataForImport(wb, "order", Collections.singletonMap("sheet1", fields));

        // The expected values show every conversion rule: numbers become BigDecimal, "TRUE"
        // becomes true, "1.Open" becomes "1", a numeric name becomes "7", a date-styled cell
        // becomes its displayed text, and empty or null cells become "".
        assertEquals(asList(map("qty", new BigDecimal("12.5"), "active", true, "status", "1", "name", "7", "day", "2024-01-05"),
                map("qty", new BigDecimal("3"), "active", false, "status", "2", "name", "", "day", "")), data.get("order"));
        assertEquals(asList(map("qty", "12")), data.get("lines"));
    }

    @Test
    void readHeadersOfWorkbookAddsTypesOptionsAndNestedBodySheets() {
        sheet(wb, "sheet1", row("Id", "Status"), row("id", "status"));
        sheet(wb, "Lines(lines)", row("Id", "Line"), row("id", "lineNo"));
        CellTypeContainer status = field("status", MetaDataType.ENUM, false);
        status.setDictionaries(asList(new DictionaryDTO("1", "Open")));
        Map<String, CellTypeContainer> containers = byKey(field("id", MetaDataType.STRING, true), status,
                array("lines", field("lineNo", MetaDataType.STRING, true)));
        List<String> headerKeys = new ArrayList<>();

        // Passing "id" as the main keys leaves the parent key out of the nested headers.
        List<Map> headers = helper.readHeaders(wb, containers, headerKeys, asList("id"));

        assertEquals(asList("id", "status"), headerKeys);
        // dataType is the lower-case prototype, enum options come from the dictionaries as value
        // and title, and the array is named by its key in upper case.
        assertEquals(asList(map("key", "id", "name", "Id", "dataType", "string"),
                map("key", "status", "name", "Status", "dataType", "enum", "options", asList(map("value", "1", "title", "Open"))),
                map("key", "lines", "name", "LINES", "headers", asList(map("key", "lineNo", "name", "Line", "dataType", "string")))), headers);
    }

    private static ApiDataFieldLocaleMetadataDTO meta(String name, String type, String required, List<ApiDataFieldLocaleMetadataDTO> fields) {
        ApiDataFieldLocaleMetadataDTO metadata = new ApiDataFieldLocaleMetadataDTO();
        metadata.setData_name(name);
        metadata.setData_type(type);
        metadata.setRequired(required);
        // The list is copied so it can be changed, since an asList list has a fixed size.
        metadata.setField(fields == null ? null : new ArrayList<>(fields));
        return metadata;
    }

    private static List<String> names(List<ApiDataFieldLocaleMetadataDTO> fields) {
        return fields.stream().map(ApiDataFieldLocaleMetadataDTO::getData_name).collect(Collectors.toList());
    }
}
