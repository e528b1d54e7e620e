/*
 * Reads workbooks in which row 0 holds display names, row 1 holds field keys and data starts at
 * row 2, and turns each sheet into a list of maps keyed by field key. A cell comment is carried
 * along as a "<key>_error_msg" entry. Sheet 0 is the main table, and later sheets hold array
 * bodies that are tied to parent rows by business-key values. The header readers build nested
 * header descriptors for the same layout, and getSheetMetadataMap with readExcelDataForImport
 * resolves each sheet's field metadata and required fields before import. createDataExcel writes
 * the reverse: header rows, per-column styles and validation, child sheets for array fields with
 * the parent keys copied in, then data and error comments through fillData. Sheets are looked up
 * by the name ExcelUtil.getSheetNameInParens derives, and readExcelHeaders, readExcelData and
 * readExcelDataForImport file a sheet that resolves to "sheet1" under the caller's main key.
 */
package com.drarenor.athena.abt.application.service.abt.migration.helpler;

import com.drarenor.athena.abt.application.dto.migration.abt.api.UploadParamDTO;
import com.drarenor.athena.abt.application.dto.migration.abt.valueobject.ApiDataFieldLocaleMetadataDTO;
import com.drarenor.athena.abt.application.utils.ExcelHellper;
import com.drarenor.athena.abt.application.utils.ExcelUtil;
import com.drarenor.athena.abt.application.utils.MessageUtil;
import com.drarenor.athena.abt.application.utils.MyCollectionUtils;
import com.drarenor.athena.abt.core.meta.dto.CellTypeContainer;
import com.drarenor.athena.abt.core.meta.enums.ErrorCodeEnum;
import com.drarenor.athena.abt.core.meta.enums.MetaDataType;
import com.drarenor.athena.appcore.exception.BusinessException;
import com.drarenor.athena.appcore.util.JsonUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Holds no state beyond its constants. Several methods change the objects they are given
 * (CellTypeContainer children and styles, row maps, required-field maps), so callers should pass
 * objects they own.
 */
@Service
@Slf4j
public class ExcelHelper {
    /**
     * Passed to ExcelHellper.addComment with each error comment that fillData and fillSheetData
     * write.
     */
    private static final String EXCEL_SUFFIX = ".xlsx";
    /**
     * HEADER_KEY, HEADER_NAME and HEADER_CHILDREN are the keys of each header descriptor built by
     * readHeaders and readBodyHeaders. A body sheet's descriptor nests its column descriptors
     * under HEADER_CHILDREN.
     */
    public static final String HEADER_KEY = "key";
    private static final String HEADER_NAME = "name";
    public static final String HEADER_CHILDREN = "headers";
    /**
     * Pairs a field with its message. Readers store a cell comment under key plus suffix, and
     * writers turn such an entry back into a comment on the key's cell. A field whose key name
     * contains the suffix is never given a styled or filled column.
     */
    public static final String ERROR_FIELD_SUFFIX = "_error_msg";
    /**
     * DATA_TYPE and OPTIONS are added to a header descriptor by setDict; TITLE and VALUE are the
     * keys of each option map.
     */
    private static final String DATA_TYPE = "dataType";
    private static final String OPTIONS = "options";
    private static final String TITLE = "title";
    private static final String VALUE = "value";

    /**
     * Reads one sheet after ExcelUtil has computed its merged regions and built from them the
     * sheet actually read. Keys come from row 1, scanned left to right until the first missing
     * cell, so a gap in row 1 ends the header. Data rows start at row 2 and stop at the first
     * absent row.
     */
    public List<Map> readData(Sheet sheet) {
        Map<String, Integer[]> mergedRegionMap = ExcelUtil.getMergedRegionMap(sheet);
        Sheet sheetExceptNullRow = ExcelUtil.getAccuracyContextNum(sheet, mergedRegionMap);
        List<String> headerKeys = new LinkedList<>();
        Row headRow2 = sheetExceptNullRow.getRow(1);
        for (int cellStartIdx = 0; null != headRow2.getCell(cellStartIdx); cellStartIdx++) {
            String key = headRow2.getCell(cellStartIdx).getStringCellValue();
            headerKeys.add(key);
        }

        List<Map> data = new LinkedList<>();
        for (int rowStartIdx = 2; null != sheetExceptNullRow.getRow(rowStartIdx); rowStartIdx++) {
            Map<String, Object> rowData = new HashMap<>();
            // Only as many cells as there are keys are read, so data to the right of the last
            // header column is ignored.
            for (int i = 0; i < headerKeys.size(); i++) {
                CellType cellType = sheetExceptNullRow.getRow(rowStartIdx).getCell(i).getCellTypeEnum();
                // STRING gives a String, BOOLEAN a Boolean and NUMERIC a Double; date cells are
                // numeric too, so they arrive as serial numbers. Every other type, such as BLANK
                // or FORMULA, is stored as an empty string.
                switch (cellType) {
                    case STRING:
                        rowData.put(headerKeys.get(i), sheetExceptNullRow.getRow(rowStartIdx).getCell(i).getStringCellValue());
                        break;
                    case BOOLEAN:
                        rowData.put(headerKeys.get(i), sheetExceptNullRow.getRow(rowStartIdx).getCell(i).getBooleanCellValue());
                        break;
                    case NUMERIC:
                        rowData.put(headerKeys.get(i), sheetExceptNullRow.getRow(rowStartIdx).getCell(i).getNumericCellValue());
                        break;
                    default:
                        rowData.put(headerKeys.get(i), "");
                        break;
                }
                // For example, a comment "required" on column qty gives qty_error_msg =
                // "required", which the writers can turn back into a cell comment.
                if (null != sheetExceptNullRow.getRow(rowStartIdx).getCell(i).getCellComment()) {
                    String cellComment = sheetExceptNullRow.getRow(rowStartIdx).getCell(i).getCellComment().getString().getString();
                    rowData.put(headerKeys.get(i) + ERROR_FIELD_SUFFIX, cellComment);
                }
            }
            data.add(rowData);
        }
        return data;
    }

    /**
     * Same row-to-map conversion as readData(Sheet), but on the sheet as given and with keys from
     * the caller. Key i is matched to column i, so headerKeys must follow the column order of row
     * 1.
     */
    public List<Map> readData(Sheet sheet, List<String> headerKeys) {
        List<Map> data = new LinkedList<>();
        for (int rowStartIdx = 2; null != sheet.getRow(rowStartIdx); rowStartIdx++) {
            Map<String, Object> rowData = new HashMap<>();
            for (int i = 0; i < headerKeys.size(); i++) {
                CellType cellType = sheet.getRow(rowStartIdx).getCell(i).getCellTypeEnum();
                switch (cellType) {
                    case STRING:
                        rowData.put(headerKeys.get(i), sheet.getRow(rowStartIdx).getCell(i).getStringCellValue());
                        break;
                    case BOOLEAN:
                        rowData.put(headerKeys.get(i), sheet.getRow(rowStartIdx).getCell(i).getBooleanCellValue());
                        break;
                    case NUMERIC:
                        rowData.put(headerKeys.get(i), sheet.getRow(rowStartIdx).getCell(i).getNumericCellValue());
                        break;
                    default:
                        rowData.put(headerKeys.get(i), "");
                        break;
                }
                if (null != sheet.getRow(rowStartIdx).getCell(i).getCellComment()) {
                    String cellComment = sheet.getRow(rowStartIdx).getCell(i).getCellComment().getString().getString();
                    rowData.put(headerKeys.get(i) + ERROR_FIELD_SUFFIX, cellComment);
                }
            }
                data.add(rowData);
        }
        return data;
    }

    /**
     * Reads a main sheet together with its body sheets into nested maps. Each body sheet from
     * index 1 on is read in full and grouped by its mainKeys values. Each main row then builds the
     * same kind of key and picks up its matching body rows. headerKeys must list the main columns
     * in order, and mainKeys names the columns shared with the body sheets.
     */
    public List<Map> readData(Workbook wb, List<String> headerKeys, List<String> mainKeys) {
        int sheetNum = wb.getNumberOfSheets();
        Map<String, Map<String, List<Map>>> bodyDataMap = new HashMap<>();
        if (hasBody(sheetNum)) {
            for (int i = 1; i < sheetNum; i++) {
                Sheet bodySheet = wb.getSheetAt(i);
                String sheetName = bodySheet.getSheetName();
                List<Map> readData = readData(bodySheet);
                //entity类是map,需要知道取哪个key作为bk
                Map<String, List<Map>> groupedMap = MyCollectionUtils.groupingBy(readData, MyCollectionUtils.formMapGroupFunctions(mainKeys));
                // Groups are stored under the raw sheet name, which is also the name used for the
                // lookup further down.
                bodyDataMap.put(sheetName, groupedMap);
            }
        }
        Sheet sheet = wb.getSheetAt(0);
        List<Map> data = new LinkedList<>();
        for (int rowStartIdx = 2; null != sheet.getRow(rowStartIdx); rowStartIdx++) {
            Map<String, Object> rowData = new HashMap<>();
            // Main-key values joined with && in column order. For example, orderNo "A1" then line
            // "2" gives "A1&&2". It finds body rows only if MyCollectionUtils groups them under a
            // key of the same form.
            String joinedKey = "";
            for (int i = 0; i < headerKeys.size(); i++) {
                String keyCode = headerKeys.get(i);
                CellType cellType = sheet.getRow(rowStartIdx).getCell(i).getCellTypeEnum();
                switch (cellType) {
                    case STRING:
                        rowData.put(keyCode, sheet.getRow(rowStartIdx).getCell(i).getStringCellValue());
                        break;
                    case BOOLEAN:
                        rowData.put(keyCode, sheet.getRow(rowStartIdx).getCell(i).getBooleanCellValue());
                        break;
                    case NUMERIC:
                        rowData.put(keyCode, sheet.getRow(rowStartIdx).getCell(i).getNumericCellValue());
                        break;
                    default:
                        rowData.put(keyCode, "");
                        break;
                }
                if (mainKeys.contains(keyCode)) {
                    // Read with getStringCellValue, so main-key columns are expected to be text
                    // cells.
                    joinedKey += (StringUtils.isEmpty(joinedKey) ? "" : "&&") + sheet.getRow(rowStartIdx).getCell(i).getStringCellValue();
                }
                if (null != sheet.getRow(rowStartIdx).getCell(i).getCellComment()) {
                    String cellComment = sheet.getRow(rowStartIdx).getCell(i).getCellComment().getString().getString();
                    rowData.put(headerKeys.get(i) + ERROR_FIELD_SUFFIX, cellComment);
                }
            }
            if (hasBody(sheetNum)) {
                for (int i = 1; i < sheetNum; i++) {
                    Sheet bodySheet = wb.getSheetAt(i);
                    String sheetName = bodySheet.getSheetName();
                    // A main row with no matching body rows gets an empty list rather than no
                    // entry.
                    List<Map> bodyList = bodyDataMap.get(sheetName).get(joinedKey) == null ? Collections.EMPTY_LIST : bodyDataMap.get(sheetName).get(joinedKey);
                    // Drops the main-key fields from the body maps themselves, so the grouped rows
                    // held in bodyDataMap lose them as well.
                    removeBodyBusinessKey(bodyList, mainKeys);
                    // Body rows are filed under the name ExcelUtil.getSheetNameInParens derives,
                    // not under the raw sheet name used for grouping.
                    rowData.put(ExcelUtil.getSheetNameInParens(sheetName), bodyList);
                }
            }
            data.add(rowData);
        }
        return data;
    }

    /**
     * Builds a synthetic OBJECT root named mainKeyName whose children are all the given
     * containers. readEntityData can then start from the main sheet, which readExcelData files
     * under mainKeyName, and find child sheets whose derived names equal a child's key name.
     */
    public List<Map> readRootData(Workbook wb, String mainKeyName,  Map<String, CellTypeContainer> cellTypeContainerMap) {

        CellTypeContainer rootTypeContainer = new CellTypeContainer();
        rootTypeContainer.setKeyName(mainKeyName);
        rootTypeContainer.setProtoType(MetaDataType.OBJECT);
        rootTypeContainer.setChildren(new ArrayList<>());
        rootTypeContainer.getChildren().addAll(cellTypeContainerMap.values());

        Map<String, List<Map>> sheetDataMap = readExcelData(wb, mainKeyName);
        return readEntityData(rootTypeContainer, sheetDataMap, null);
    }

    /**
     * Returns each sheet's row 1 keys by derived sheet name, with a sheet resolving to "sheet1"
     * filed under mainKey. Any failure while reading, such as a sheet without row 1, becomes a
     * BusinessException with code NUM_500_0116 and the localized "upload.template.error" message.
     */
    public Map<String,List<String>> readExcelHeaders(Workbook wb, String mainKey) {

        Map<String, List<String>> data = new HashMap<>();
        try {
            int sheetNum = wb.getNumberOfSheets();

            for (int i = 0; i < sheetNum; i++) {
                Sheet bodySheet = wb.getSheetAt(i);
                List<String> headers = doreadExcelHeaders(bodySheet);
                String sheetName = ExcelUtil.getSheetNameInParens(bodySheet.getSheetName());
                if("sheet1".equals(sheetName)) {
                    data.put(mainKey, headers);
                } else {
                    data.put(sheetName, headers);
                }
            }
            return data;
        } catch (Exception e) {
            throw BusinessException.create(ErrorCodeEnum.NUM_500_0116.getErrCode(), MessageUtil.getMessageByLocale("upload.template.error", LocaleContextHolder.getLocale().toString()));
        }
    }

    /**
     * Keys are read from row 1 until the first missing cell; row 0 (display names) is not read. A
     * numeric or boolean cell in row 1 makes getStringCellValue throw, which readExcelHeaders
     * turns into the template error.
     */
    public List<String> doreadExcelHeaders(Sheet sheet) {

        List<String> headerKeys = new LinkedList<>();
        Row headRow2 = sheet.getRow(1);
        for (int cellStartIdx = 0; null != headRow2.getCell(cellStartIdx); cellStartIdx++) {
            String key = headRow2.getCell(cellStartIdx).getStringCellValue();
            headerKeys.add(key);
        }
        return headerKeys;
    }

    /**
     * Reads every sheet with readData(Sheet) into a map keyed by derived sheet name, filing the
     * sheet that resolves to "sheet1" under mainKey. If two sheets resolve to the same name, only
     * the later one is kept.
     */
    public Map<String, List<Map>> readExcelData(Workbook wb, String mainKey) {

        Map<String, List<Map>> data = new HashMap<>();
        int sheetNum = wb.getNumberOfSheets();

        for (int i = 0; i < sheetNum; i++) {
            Sheet bodySheet = wb.getSheetAt(i);
            List<Map> readData=readData(bodySheet);
            String sheetName = ExcelUtil.getSheetNameInParens(bodySheet.getSheetName());
            if("sheet1".equals(sheetName)) {
                data.put(mainKey, readData);
            } else {
                data.put(sheetName, readData);
            }
        }
        return data;
    }

    /**
     * Works out which field metadata applies to each sheet. As a side effect it records each
     * sheet's required fields in the map returned by
     * uploadParam.getActionInfo().getSheetRequiredFiled(). Sheet 0 gets a copy of the main field
     * list. A later sheet is matched to a field whose data_name equals the sheet's derived name,
     * searched in the lists already stored, so a child sheet must come after the sheet that
     * declares it.
     */
    public Map<String, List<ApiDataFieldLocaleMetadataDTO>> getSheetMetadataMap(Workbook wb, ApiDataFieldLocaleMetadataDTO mainMetadata, UploadParamDTO uploadParam) {

            // Without main metadata or fields there is nothing to map a sheet to, so import stops
            // with NUM_500_0092.
            if(null == mainMetadata || CollectionUtils.isEmpty(mainMetadata.getField())) {
                log.error("getActionLocaleResponseDTO is null!");
                throw BusinessException.create(ErrorCodeEnum.NUM_500_0092.getErrCode(),MessageUtil.getMessage("basedata.metaDataStructError"));
            }
            Map<String, Set<String>> sheetRequiredFieldMap = uploadParam.getActionInfo().getSheetRequiredFiled();
            Map<String, List<ApiDataFieldLocaleMetadataDTO>> sheetMetadataMap = new HashMap<>();
            // Both maps are keyed by an array field's data_name. getBkMetadataMap fills them while
            // the parent sheet is processed, before the child sheet is reached.
            Map<String, List<ApiDataFieldLocaleMetadataDTO>> sheetBkMap = new HashMap<>();
            Map<String, Set<String>> sheetBkRequiredFields = new HashMap<>();
            int sheetNum = wb.getNumberOfSheets();

            for (int i = 0; i < sheetNum; i++) {
                Sheet bodySheet = wb.getSheetAt(i);
                String sheetName = ExcelUtil.getSheetNameInParens(bodySheet.getSheetName());
                Optional<ApiDataFieldLocaleMetadataDTO> optional;
                if(i != 0) {
                    List<ApiDataFieldLocaleMetadataDTO> metadataDTOS;
                    // HashMap entries come in no set order, and the search stops at the first list
                    // that holds a matching field. A sheet with no matching field gets no entry in
                    // sheetMetadataMap.
                    for (Map.Entry<String, List<ApiDataFieldLocaleMetadataDTO>> entry : sheetMetadataMap.entrySet()) {
                        metadataDTOS = entry.getValue();

                       optional =  metadataDTOS.stream().filter(metadataDTO -> metadataDTO.getData_name().equals(sheetName)).findFirst();

                       if (optional.isPresent()){
                        ApiDataFieldLocaleMetadataDTO metadataDTO = optional.get();
                        // Required fields are the parent's required set plus this level's fields
                        // whose required value is "true". For example, parent {orderNo} plus a
                        // required qty gives {orderNo, qty}.
                        Set<String> addRequiredFields = reBuildRequiredFields(metadataDTO.getField(),sheetBkRequiredFields,sheetName);
                        sheetRequiredFieldMap.put(sheetName,addRequiredFields);
                        // Registers this level's array fields before the parent keys are appended,
                        // so grandchild sheets inherit this level's business keys.
                        getBkMetadataMap(sheetBkMap,metadataDTO.getField(),sheetBkRequiredFields,addRequiredFields);
                        sheetMetadataMap.put(sheetName, metadataDTO.getField());
                           if(!CollectionUtils.isEmpty(sheetBkMap)&&!CollectionUtils.isEmpty(sheetBkMap.get(sheetName))){
                               // Appends the parent's business-key metadata to the list returned
                               // by getField(). That list itself grows, and the child sheet then
                               // expects the parent keys as columns too.
                               sheetMetadataMap.get(sheetName).addAll(sheetBkMap.get(sheetName));
                           }
                        break;
                        }
                   }
                } else {
                    // 深拷贝主表字段元数据
                    List<ApiDataFieldLocaleMetadataDTO> fieldLocaleMetadataDTOS = JsonUtils.jsonToListObject(JsonUtils.objectToString(mainMetadata.getField()),ApiDataFieldLocaleMetadataDTO.class);
                    // The main sheet's array fields are registered with the main business keys and
                    // uploadParam's required fields, for its child sheets to inherit.
                    getBkMetadataMap(sheetBkMap,fieldLocaleMetadataDTOS,sheetBkRequiredFields,uploadParam.getRequiredFields());
                    sheetMetadataMap.put(sheetName, fieldLocaleMetadataDTOS);
                    sheetRequiredFieldMap.put(sheetName,uploadParam.getRequiredFields());
                }
            }
        return sheetMetadataMap;
    }


    /**
     * Starts from the parent's required set registered for this sheet, if there is one. With no
     * fields, that set is returned as it is. Otherwise a copy is extended with the data_name of
     * each field whose required value is exactly the string "true", so "TRUE" does not count.
     */
    private Set<String> reBuildRequiredFields(List<ApiDataFieldLocaleMetadataDTO> field, Map<String, Set<String>> sheetBkRequiredFields, String sheetName) {
        Set<String> requiredFields = new HashSet<>();
        if (!CollectionUtils.isEmpty(sheetBkRequiredFields.get(sheetName))) {
            requiredFields = sheetBkRequiredFields.get(sheetName);
        }
        if(CollectionUtils.isEmpty(field)) {
            return requiredFields;
        }
        //拷贝原目标字段，防止业务键必填污染
        Set<String> resultFields = new HashSet<>(requiredFields);
        for(ApiDataFieldLocaleMetadataDTO apiDataFieldLocaleMetadataDTO : field) {
            if ("true".equals(apiDataFieldLocaleMetadataDTO.getRequired())) {
                resultFields.add(apiDataFieldLocaleMetadataDTO.getData_name());
            }
        }
        return resultFields;
    }


    /**
     * Links each array field of one level to that level's business-key fields and required set,
     * keyed by the array field's data_name. If the level has no business keys, nothing is
     * registered, so its child sheets get neither appended keys nor inherited required fields.
     * Every array field shares the same bks list and the same requiredFields set object.
     */
    public void getBkMetadataMap(Map<String, List<ApiDataFieldLocaleMetadataDTO>> sheetBkMap, List<ApiDataFieldLocaleMetadataDTO> fieldLocaleMetadataDTOS, Map<String, Set<String>> sheetBkRequiredFields, Set<String> requiredFields) {
        List<ApiDataFieldLocaleMetadataDTO> bks = fieldLocaleMetadataDTOS.stream().filter(metadataDTO -> metadataDTO.getIs_businesskey()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(bks)) {
            return;
        }
        List<ApiDataFieldLocaleMetadataDTO> arrayFields = fieldLocaleMetadataDTOS.stream().filter(metadataDTO -> metadataDTO.getIs_array()).collect(Collectors.toList());
        arrayFields.forEach(arrayField->{
            sheetBkMap.put(arrayField.getData_name(), bks);
            sheetBkRequiredFields.put(arrayField.getData_name(),requiredFields);
        });
    }

    /**
     * Import counterpart of readExcelData. Each sheet is converted by ExcelUtil.readDataForImport
     * using the metadata list getSheetMetadataMap stored under the same derived sheet name, and
     * the sheet resolving to "sheet1" is filed under mainKey.
     */
    public Map<String, List<Map>> readExcelDataForImport(Workbook wb, String mainKey, Map<String, List<ApiDataFieldLocaleMetadataDTO>> sheetMetadataMap) {
        Map<String, List<Map>> data = new HashMap<>();
        int sheetNum = wb.getNumberOfSheets();

        for (int i = 0; i < sheetNum; i++) {
            Sheet bodySheet = wb.getSheetAt(i);
            String sheetName = ExcelUtil.getSheetNameInParens(bodySheet.getSheetName());
            List<ApiDataFieldLocaleMetadataDTO> metadataDTOS = sheetMetadataMap.get(sheetName);
            List<Map> readData = ExcelUtil.readDataForImport(bodySheet, metadataDTOS);

            if("sheet1".equals(sheetName)) {
                data.put(mainKey, readData);
            } else {
                data.put(sheetName, readData);
            }
        }
        return data;
    }

    /**
     * Returns the rows, from the sheet named by the container's key, that belong to the parent.
     * With no parent keys all rows are kept; otherwise only rows equal on every parent key value
     * are kept. Each kept row gets, under each OBJECT child's key name, the list of child rows
     * found by recursing with this row's business-key values. The rows are the maps from
     * sheetDataMap, changed in place.
     */
    private List<Map> readEntityData(CellTypeContainer cellTypeContainer, Map<String, List<Map>> sheetDataMap, Map parentBKMap) {
        List<Map> data = new ArrayList<>();

        List<Map> sheetData = sheetDataMap.get(cellTypeContainer.getKeyName());
        // This container's children flagged as business keys; their values in each row are what
        // child rows are matched on.
        List<String> businessKeys = getKeys(cellTypeContainer.getChildren());
        if (MapUtils.isEmpty(parentBKMap)) {
            parentBKMap = new HashMap<>();
        }
        // No data for this container gives an empty list, which becomes an empty child list on the
        // parent row.
        if(CollectionUtils.isEmpty(sheetData)) {
            return new ArrayList<>();
        }

        for(Map rowData : sheetData) {
            if(MapUtils.isEmpty(parentBKMap)) {
                data.add(rowData);
            } else {
                if(compareBusinessKey(rowData, parentBKMap)) {
                    data.add(rowData);
                } else {
                    continue;
                }
            }

            Map businessKeyMap = new HashMap();
            if(MapUtils.isEmpty(parentBKMap)) {
                businessKeyMap.putAll(parentBKMap);
            }
            // 获取里数据中的bk
            for (String bk : businessKeys) {
                businessKeyMap.put(bk, rowData.get(bk));
            }
            // 将读出的数据，放入实体参数
            if (!CollectionUtils.isEmpty(cellTypeContainer.getChildren())) {
                for (CellTypeContainer child : cellTypeContainer.getChildren()) {
                    if (child.getProtoType() == MetaDataType.OBJECT){
                        List<Map> childList = readEntityData(child, sheetDataMap, businessKeyMap);
                        rowData.put(child.getKeyName(), childList);
                    }
                }
            }
        }
        return data;
    }

    /**
     * True when every key of businessKeyMap is present in rowData with an equal value;
     * Objects.equals lets two nulls match. An empty businessKeyMap matches any row.
     */
    public Boolean compareBusinessKey(Map rowData, Map businessKeyMap) {
        Object[] businessKeys = businessKeyMap.keySet().toArray();
        for (Object businessKey : businessKeys) {
            if(!rowData.containsKey(businessKey)) {
                return false;
            }
            if(!Objects.equals(rowData.get(businessKey), businessKeyMap.get(businessKey))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Names of the containers flagged as business keys, in list order; empty or null input gives
     * an empty list.
     */
    private List<String> getKeys(List<CellTypeContainer> cellTypes) {
        List<String> keys = new ArrayList<>();

        if(CollectionUtils.isEmpty(cellTypes)) {
            return keys;
        }

        for (CellTypeContainer cellType : cellTypes) {
            if (cellType.getBusinessKey()) {
                keys.add(cellType.getKeyName());
            }
        }

        return keys;
    }

    /**
     * Removes the main-key entries through keySet's iterator, which takes them out of each body
     * map itself.
     */
    private void removeBodyBusinessKey(List<Map> bodyList, List<String> mainKeys) {
        if (!CollectionUtils.isEmpty(bodyList)) {
            bodyList.forEach(map -> {
                Set<String> set = map.keySet();
                Iterator<String> it = set.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    if (mainKeys.contains(key)) {
                        it.remove();
                    }
                }
            });
        }
    }

    /**
     * Sheet 0 is the main table; any sheet after it is a body sheet.
     */
    private boolean hasBody(int sheetNum) {
        return sheetNum > 1;
    }

    /**
     * Builds header descriptors for the main sheet from row 0 (names) and row 1 (keys), appending
     * each key to headerKeys for later reads. It then appends one nested descriptor per body
     * sheet. Columns end at the first missing cell in row 0, and row 1 needs a cell at each of
     * those positions.
     */
    public List<Map> readHeaders(Workbook wb, Map<String, CellTypeContainer> cellTypeContainerMap, List<String> headerKeys, List<String> mainKeys) {
        Sheet sheet = wb.getSheetAt(0);
        int sheetTotalNum = wb.getNumberOfSheets();
        List<Map> headers = new LinkedList<>();
        Row headRow1 = sheet.getRow(0);
        Row headRow2 = sheet.getRow(1);
        for (int cellStartIdx = 0; null != headRow1.getCell(cellStartIdx); cellStartIdx++) {
            String val = headRow1.getCell(cellStartIdx).getStringCellValue();
            String key = headRow2.getCell(cellStartIdx).getStringCellValue();
            Map<String, Object> cell = new HashMap<>();
            cell.put(HEADER_KEY, key);
            cell.put(HEADER_NAME, val);
            setDict(key, cell, cellTypeContainerMap);
            headerKeys.add(key);
            headers.add(cell);
        }
        if (hasBody(sheetTotalNum)) {
            for (int i = 1; i < sheetTotalNum; i++) {
                // readBodyHeaders also descends into the sheet after a body sheet to read its
                // grandchildren, and this loop visits that sheet again. The call returns null
                // unless the sheet's derived name is a key of cellTypeContainerMap, and null
                // results are dropped.
                Map<String, Object> cell = readBodyHeaders(i, wb, cellTypeContainerMap, mainKeys);
                if(!CollectionUtils.isEmpty(cell)){
                    headers.add(cell);
                }
            }

        }
        return headers;
    }

    // 递归读取 body 中的 children 表头
    private Map<String, Object> readBodyHeaders(int sheetNum, Workbook wb,
                                                Map<String, CellTypeContainer> cellTypeContainerMap,
                                                List<String> mainKeys) {
        // Builds the descriptor for the body sheet at index sheetNum: its key is the derived sheet
        // name, its name the container's description, and its headers the sheet's columns. An
        // index past the last sheet, or a sheet without a container of that name, gives null.
        if (sheetNum >= wb.getNumberOfSheets()) {
            return null;
        }

        Sheet bodySheet = wb.getSheetAt(sheetNum);
        String sheetName = ExcelUtil.getSheetNameInParens(bodySheet.getSheetName());
        CellTypeContainer cellTypeContainer = cellTypeContainerMap.get(sheetName);

        if (null == cellTypeContainer) {
            return null;
        }
        Map<String, CellTypeContainer> cellTypeChildMap = new HashMap<>();
        // Child containers are mapped by key name only for an array container with children; a
        // duplicate key name makes toMap throw IllegalStateException. When the map stays empty,
        // every mainKeys entry is hidden and no dataType or options are added.
        if(cellTypeContainer.getArray() && !CollectionUtils.isEmpty(cellTypeContainer.getChildren())) {
            cellTypeChildMap = cellTypeContainer.getChildren().stream().collect(Collectors.toMap(CellTypeContainer::getKeyName , Function.identity()));
        }

        //拼接 body 表头
        List<Map> bodyHeaders = new LinkedList<>();
        Row bodyHeadRow1 = bodySheet.getRow(0);
        Row bodyHeadRow2 = bodySheet.getRow(1);

        for (int bodyCellStartIdx = 0; null != bodyHeadRow1.getCell(bodyCellStartIdx); bodyCellStartIdx++) {
            String val = bodyHeadRow1.getCell(bodyCellStartIdx).getStringCellValue();
            String key = bodyHeadRow2.getCell(bodyCellStartIdx).getStringCellValue();
            // Hides the parent keys that the child does not declare. For example, mainKeys
            // [orderNo, tenant] with child fields that include orderNo hides only tenant columns.
            List<String> needRemoveBkList = getNeedRemoveBkList(mainKeys, cellTypeChildMap);
            if(!needRemoveBkList.contains(key)) {
                Map<String, Object> cell = new HashMap<>();
                cell.put(HEADER_KEY, key);
                cell.put(HEADER_NAME, val);
                bodyHeaders.add(cell);
            }
        }
        //子集有children的情况下先读取子集的headers，再读取孙子的
        if(!CollectionUtils.isEmpty(cellTypeChildMap)) {
            for(Map cell : bodyHeaders) {
                String key = (String) cell.get(HEADER_KEY);
                setDict(key, cell, cellTypeChildMap);
            }
            // The next level is the sheet right after this one. It is read against this level's
            // child containers, with this level's business-key list as its main keys, and only one
            // grandchild sheet is taken per level.
            List<String> parentBks = ExcelUtil.getBusinessKeyList(cellTypeContainer.getChildren());
            sheetNum++;
            Map<String, Object> cell = readBodyHeaders(sheetNum, wb, cellTypeChildMap, parentBks);
            if(!CollectionUtils.isEmpty(cell)){
                bodyHeaders.add(cell);
            }
        }
        Map<String, Object> cell = new HashMap<>(4);
        cell.put(HEADER_KEY, sheetName);
        cell.put(HEADER_NAME, cellTypeContainer.getKeyDescription());
        cell.put(HEADER_CHILDREN, bodyHeaders);
        return cell;
    }

    //获取需要移除的业务键
    private List<String> getNeedRemoveBkList(List<String> mainKeys, Map<String, CellTypeContainer> cellTypeChildMap) {
        // Returns the mainKeys entries that are absent from the child key set, in mainKeys order.
        Set<String> keyNameSet = cellTypeChildMap.keySet();
        List<String> needRemoveBkList = new ArrayList<>();
        mainKeys.forEach(data -> {
            if(!keyNameSet.contains(data)){
                needRemoveBkList.add(data);
            }
        });
        return needRemoveBkList;
    }

    /**
     * Adds metadata from the container with the same key, if one exists. dataType is the
     * lower-cased proto type name (for example DATE gives "date") and is set only when a cell type
     * is present. options lists each dictionary entry as {value: code, title: value}.
     */
    private void setDict(String key, Map<String, Object> cell, Map<String, CellTypeContainer> cellTypeContainerMap) {
        CellTypeContainer cellTypeContainer = cellTypeContainerMap.get(key);
        if (null == cellTypeContainer) {
            return;
        }

        if(null != cellTypeContainer.getCellType()){
            cell.put(DATA_TYPE, cellTypeContainer.getProtoType().name().toLowerCase());
        }

        if (!CollectionUtils.isEmpty(cellTypeContainer.getDictionaries())) {
            List<Map<String, String>> options = new ArrayList<>();
            cell.put(OPTIONS, options);
            cellTypeContainer.getDictionaries().forEach(dictionary -> {
                Map<String, String> option = new HashMap<>();
                option.put(VALUE, dictionary.getCode());
                option.put(TITLE, dictionary.getValue());
                options.add(option);
            });
        }
    }

    /**
     * Single-sheet version, without body sheets or dictionary data; like the workbook version it
     * appends keys to headerKeys.
     */
    public List<Map> readHeaders(Sheet sheet, List<String> headerKeys) {
        List<Map> headers = new LinkedList<>();
        Row headRow1 = sheet.getRow(0);
        Row headRow2 = sheet.getRow(1);
        for (int cellStartIdx = 0; null != headRow1.getCell(cellStartIdx); cellStartIdx++) {
            String val = headRow1.getCell(cellStartIdx).getStringCellValue();
            String key = headRow2.getCell(cellStartIdx).getStringCellValue();
            Map<String, String> cell = new HashMap<>(3);
            cell.put(HEADER_KEY, key);
            cell.put(HEADER_NAME, val);
            headerKeys.add(key);
            headers.add(cell);
        }
        return headers;
    }

    /**
     * Creates one sheet from keyList: row 0 gets display names from headers, row 1 gets the keys,
     * and array fields get no column. Each other field gets a new CellStyle and validation for
     * rows 2 to 65536. An array field produces its own sheet through a recursive call when
     * businessKeyContainer is set. All sheets go into the same Workbook, whose createSheet rejects
     * a repeated name.
     */
    public void createDataExcel(String sheetName, String locale, int rowIndex, List<String> keyList,
                             Map<String, CellTypeContainer> cellTypeContainerMap, Map<String, String> headers, List<Map<String, Object>> dataTable,
                             Workbook wb,
                             List<CellTypeContainer> businessKeyContainer,
                             int parentIdSize,
                             CellTypeContainer cellTypeContainerMain,
                             List<CellTypeContainer> cellTypesList) {
        Sheet sheet = wb.createSheet(sheetName);
        Row headRow1 = sheet.createRow(0);
        Row headRow2 = sheet.createRow(1);

        // Keys whose containers are arrays; they are left out of the header rows and skipped when
        // rows are filled directly.
        List<CellTypeContainer> arrayKeyContainer = getArrayKeyContainer(new ArrayList<>(cellTypeContainerMap.values()));
        List<String> arrayField = new ArrayList<>();
        if(!CollectionUtils.isEmpty(arrayKeyContainer)) {
            arrayField = arrayKeyContainer.stream().map(CellTypeContainer::getKeyName).collect(Collectors.toList());
        }
        int colIndex = 0;
        for (int i = 0; i < keyList.size(); i++) {
            if(!arrayField.contains(keyList.get(i))){
                Cell cell1 = headRow1.createCell(colIndex);
                Cell cell2 = headRow2.createCell(colIndex);
                cell1.setCellValue(headers.get(keyList.get(i)));
                cell2.setCellValue(keyList.get(i));
                colIndex++;
            }
        }

        DataFormat fmt = wb.createDataFormat();
        colIndex = 0;
        // colIndex here counts only fields without the error suffix and skips array fields that
        // get a child sheet, so it follows the column each rule is applied to.
        for (int i = 0; i < keyList.size(); i++) {
            // 添加单元格格式以及限制
            if(!cellTypeContainerMap.containsKey(keyList.get(i))) {
                log.error("字段不存在： {}", keyList.get(i));
            }
            MetaDataType metaDataType = cellTypeContainerMap.get(keyList.get(i)).getProtoType();
            CellTypeContainer cellTypeContainer = cellTypeContainerMap.get(keyList.get(i));
            if(!cellTypeContainer.getKeyName().contains(ERROR_FIELD_SUFFIX)){
                // The style is stored on the container because fillData applies
                // cellTypeContainer.getCellStyle() to every cell it writes, so styles must exist
                // before any row is filled.
                CellStyle cellStyle = wb.createCellStyle();
                cellTypeContainer.setCellStyle(cellStyle);
                switch (metaDataType) {
                    case STRING:
                        if(null != cellTypeContainer.getPrecision() && cellTypeContainer.getPrecision().length != 0) {
                            // precision[0] is used as the maximum text length for the column.
                            ExcelUtil.excelRuleStringLength(locale, sheet,0, cellTypeContainer.getPrecision()[0], 2, 65536, colIndex, colIndex);
                        }
                        // "@" is the text format, so typed values stay text instead of being
                        // converted to numbers or dates.
                        cellStyle.setDataFormat(fmt.getFormat("@"));
                        sheet.setDefaultColumnStyle(colIndex, cellStyle);
                        break;
                    case NUMBER:
                        ExcelUtil.excelRuleIsNumber(locale, sheet, 2, 65536, colIndex, colIndex);
                        break;
                    case DATE:
                        cellStyle.setDataFormat(fmt.getFormat(cellTypeContainer.getDateFormat()));
                        sheet.setDefaultColumnStyle(colIndex, cellStyle);
                        // Dates are validated from 1720-01-01 with no upper bound, in the
                        // container's date format, which is also the column's display format.
                        ExcelUtil.excelRuleDateFormat(locale, sheet, "1720-01-01", "", cellTypeContainer.getDateFormat(), 2, 65536, colIndex, colIndex);
                        break;
                    case OBJECT:
                        // Array objects become a child sheet only when the caller passes
                        // businessKeyContainer; with null they fall through to the selection-list
                        // branch.
                        if (cellTypeContainer.getArray() && null != businessKeyContainer) {
                            String childSheetName = getSheetName(cellTypeContainer.getKeyName(), cellTypeContainer.getKeyDescription(), false);
                            List<CellTypeContainer> cellTypes = cellTypeContainer.getChildren();
                            // The child's own business keys are taken before addBkContainer
                            // inserts the parent keys at the front of the child container list,
                            // which it changes in place.
                            List<CellTypeContainer> childBusinessKeyContainer = getBusinessKeyContainer(cellTypes);
                            addBkContainer(cellTypes, businessKeyContainer);
                            // Counts the leading parent-key columns. For example, parent keys
                            // [orderNo] give 1, and the child's columns become orderNo followed by
                            // the child's own fields.
                            int parentIdSizeForChild = businessKeyContainer.size();
                            List<String> childKeyList = new ArrayList<>();
                            Map<String, String> childHeaders = new HashMap<>();
                            for(CellTypeContainer item : cellTypes) {
                                if(item.getKeyName().contains(ERROR_FIELD_SUFFIX)) {
                                    continue;
                                }
                                childKeyList.add(item.getKeyName());
                                childHeaders.put(item.getKeyName(), item.getKeyDescription());
                            }

                            Map<String, CellTypeContainer> childCellTypeContainerMap = cellTypes.stream().collect(Collectors.toMap(CellTypeContainer::getKeyName , Function.identity()));
                            List<Map<String, Object>> bodyDataList = new ArrayList<>();

                            // Each parent row's array value is flattened into bodyDataList. Null
                            // or empty values are skipped, and an exception while copying is
                            // logged.
                            for(Map map : dataTable) {
                                String keyName = cellTypeContainer.getKeyName();
                                Object content = map.get(keyName);
                                try {
                                    if(null == content || ((content instanceof List) && CollectionUtils.isEmpty((List<?>) content))) {
                                        continue;
                                    }
                                    if(content instanceof List) {
                                        // 组装业务键
                                        List<Map<String, Object>> bodyData = (List<Map<String, Object>>) content;
                                        // Copies the parent's key values into each child map,
                                        // changing the maps inside dataTable. For example,
                                        // {orderNo: "A1", lines: [{qty: 2}]} gives the child row
                                        // {qty: 2, orderNo: "A1"}.
                                        for(Map bodyDataMap : bodyData) {
                                            for (int j = 0; j < parentIdSizeForChild; j++) {
                                                CellTypeContainer bkCellTypeContainer = businessKeyContainer.get(j);

                                                Object bkValue = map.get(bkCellTypeContainer.getKeyName());
                                                bodyDataMap.put(bkCellTypeContainer.getKeyName(), bkValue);
                                            }
                                        }
                                        bodyDataList.addAll(bodyData);
                                    }
                                } catch (Exception e) {
                                    log.error("parse body error:{}", content);
                                }
                            }

                            // cellTypeContainerMain and cellTypesList pass through unchanged, so
                            // the child sheet is filled the same way as this one.
                            createDataExcel(childSheetName, locale, rowIndex, childKeyList,
                                    childCellTypeContainerMap,
                                    childHeaders,
                                    bodyDataList,
                                    wb,
                                    childBusinessKeyContainer,
                                    parentIdSizeForChild,
                                    cellTypeContainerMain,
                                    cellTypes);
                            // 数组字段不占当前 sheet 的列
                            continue;
                        } else {
                            if(null != cellTypeContainer.getListEnum() && cellTypeContainer.getListEnum().length != 0) {
                                ExcelUtil.excelRuleSelect(locale, sheet, cellTypeContainer.getListEnum(), 2, 65536, colIndex, colIndex);
                            }
                        }
                        break;
                    case BOOLEAN:
                        // Boolean columns always get a selection list from listEnum, without the
                        // emptiness check used for ENUM.
                        ExcelUtil.excelRuleSelect(locale, sheet, cellTypeContainer.getListEnum(), 2, 65536, colIndex, colIndex);
                        break;
                    case ENUM:
                        if(null != cellTypeContainer.getListEnum() && cellTypeContainer.getListEnum().length != 0) {
                            ExcelUtil.excelRuleSelect(locale, sheet, cellTypeContainer.getListEnum(), 2, 65536, colIndex, colIndex);
                        }
                        break;
                }
                colIndex++;
            }
        }

        // With no data, the sheet keeps only its header rows, styles and validations.
        if(CollectionUtils.isEmpty(dataTable)) {
            return;
        }

        if(null == cellTypeContainerMain) {
            for(int i = 0; i < dataTable.size(); i++) {
                // One sheet row per map. cellIndex advances only for fields that get a value.
                Row row = sheet.createRow(rowIndex++);
                Map<String, Object> rowMap = dataTable.get(i);
                int cellIndex = 0;
                for(int j = 0; j < keyList.size(); j++) {
                    if(arrayField.contains(keyList.get(j))) {
                        continue;
                    }
                    CellTypeContainer cellTypeContainer = cellTypeContainerMap.get(keyList.get(j));
                    // 字段名带后缀的不填充列
                    if(cellTypeContainer.getKeyName().contains(ERROR_FIELD_SUFFIX)) {
                        continue;
                    }

                    Object value = rowMap.get(keyList.get(j));
                    fillData(row, cellIndex, cellTypeContainer, value, rowMap);
                    cellIndex++;
                }
            }
        }
        else {
            // Each map's value under cellTypeContainerMain's key is expanded into rows, with the
            // first parentIdSize columns of cellTypesList taken from the parent map.
            fillSheetData(sheet, rowIndex, parentIdSize,
                    cellTypeContainerMain,
                    cellTypesList,
                    dataTable);
        }
    }
    /**
     * Containers whose getArray() is true, in input order.
     */
    private List<CellTypeContainer> getArrayKeyContainer(ArrayList<CellTypeContainer> cellTypes)  {
        List<CellTypeContainer> cellTypeContainers = new LinkedList<>();
        for (CellTypeContainer cellType : cellTypes) {
            if (cellType.getArray()) {
                cellTypeContainers.add(cellType);
            }
        }
        return cellTypeContainers;
    }
    /**
     * Writes one sheet row for each entry in each parent row's list under cellTypeContainerMain's
     * key, starting at rowIndex. Columns 0 to parentIdSize-1 take the parent's values for the
     * first cellTypes entries; later columns take the entry's values and skip error fields. For
     * example, parentIdSize 1 and cellTypes [orderNo, qty, qty_error_msg, price] write orderNo
     * from the parent, then qty and price from the entry in columns 1 and 2.
     */
    private void fillSheetData(Sheet sheet,
                               int rowIndex,
                               int parentIdSize,
                               CellTypeContainer cellTypeContainerMain,
                               List<CellTypeContainer> cellTypes,
                               List<Map<String, Object>> errorTable) {
        for(Map map : errorTable) {
            String keyName = cellTypeContainerMain.getKeyName();
            Object content = map.get(keyName);
            List<Map> bodyData;
            try {
                // A value that is missing, empty or not a List produces no rows.
                if(null == content || ((content instanceof List) && CollectionUtils.isEmpty((List<?>) content)) || !(content instanceof List)) {
                    continue ;
                }
                // A JSON round trip turns each entry into a plain Map. A value that fails to
                // convert is logged and that parent row is skipped.
                bodyData = JsonUtils.jsonToListObject(JsonUtils.objectToString(content), Map.class);
            } catch (Exception e) {
                log.error("parse body error:{}", content);
                continue;
            }
            for(Map bodyDataMap : bodyData) {
                Row row = sheet.createRow(rowIndex);
                for (int i = 0; i < parentIdSize; i++) {
                    CellTypeContainer cellTypeContainer = cellTypes.get(i);
                    Object value = map.get(cellTypeContainer.getKeyName());
                    // The parent map is also passed as rowMap, so parent-level error entries
                    // become comments on these key cells.
                    fillData(row, i, cellTypeContainer, value, map);
                }
                int fillColIndex = parentIdSize;
                for (int i = parentIdSize; i < cellTypes.size(); i++) {
                    CellTypeContainer cellTypeContainer = cellTypes.get(i);
                    // 字段名带后缀的不填充列
                    if(cellTypeContainer.getKeyName().contains(ERROR_FIELD_SUFFIX)) {
                        continue;
                    }
                    Object value = bodyDataMap.get(cellTypeContainer.getKeyName());
                    // Entry-level messages become comments on that cell.
                    Object valueComment = bodyDataMap.get(cellTypeContainer.getKeyName() + ERROR_FIELD_SUFFIX);
                    // fillData receives the parent map, so it checks only the parent's error
                    // entries; the entry's own message is added just after.
                    fillData(row, fillColIndex, cellTypeContainer, value, map);
                    if(!isEmpty(valueComment)) {
                        ExcelHellper.addComment(row.getCell(fillColIndex), String.valueOf(valueComment), EXCEL_SUFFIX);
                    }
                    fillColIndex ++;
                }
                // rowIndex is a local copy, so each call continues from the row it was given and
                // the caller's count does not move.
                rowIndex ++;
            }
        }
    }

    /**
     * True for null or an empty String, as Spring's StringUtils.isEmpty(Object) tests.
     */
    private boolean isEmpty(Object value) {
        return (null == value || StringUtils.isEmpty(value));
    }

    /**
     * Creates the cell at the given column, applies the style createDataExcel stored on the
     * container, and writes value according to the container's cell type. For example, an ENUM
     * value 1 with dictMap {"1": "Open"} is written as "1.Open". Afterwards, a message stored in
     * rowMap under the key plus the error suffix becomes a comment on the cell.
     */
    private void fillData(Row row, int column, CellTypeContainer cellTypeContainer, Object value, Map rowMap) {

        final Cell cell = row.createCell(column);
        cell.setCellStyle(cellTypeContainer.getCellStyle());
        switch (cellTypeContainer.getCellType()) {
            case NUMERIC:
                //属性为搜寻枚举类型导入时选择值为 key.value
                if(cellTypeContainer.getProtoType() == MetaDataType.ENUM) {
                    if(StringUtils.isEmpty(value)) {
                        cell.setCellValue("");
                    } else {
                        cell.setCellValue(value + "." + cellTypeContainer.getDictMap().get(String.valueOf(value)));
                    }
                } else {
                    // Integers and BigDecimals are written as doubles; null writes an empty text
                    // value.
                    if(value instanceof Double) {
                        cell.setCellValue((Double) value);
                    } else if (value instanceof Integer) {
                        cell.setCellValue((Integer)value);
                    } else if (value instanceof BigDecimal) {
                        cell.setCellValue(((BigDecimal) value).doubleValue());
                    } else if (null == value) {
                        cell.setCellValue("");
                    }
                }
                break;
            case STRING:
                //属性为搜寻枚举类型导入时选择值为 key.value
                if(cellTypeContainer.getProtoType() == MetaDataType.ENUM) {
                    if(StringUtils.isEmpty(value)) {
                        cell.setCellValue("");
                    } else {
                        cell.setCellValue(value + "." + cellTypeContainer.getDictMap().get(String.valueOf(value)));
                    }
                } else {
                    if(value instanceof Double) {
                        cell.setCellValue((Double) value);
                    } else if (value instanceof Integer) {
                        cell.setCellValue((Integer)value);
                    } else if (value instanceof BigDecimal) {
                        cell.setCellValue(((BigDecimal) value).doubleValue());
                    } else if (value instanceof String) {
                        cell.setCellValue((String) value);
                    } else if (value instanceof Boolean) {
                        cell.setCellValue((Boolean)value);
                    } else {
                        cell.setCellValue(value==null?"":value.toString());
                    }
                }
                break;
            case BLANK:
                // String.valueOf writes the value's text form; for example, 12 becomes "12".
                cell.setCellValue(String.valueOf(value));
                break;
            case BOOLEAN:
                //属性为搜寻枚举类型导入时选择值为 key.value
                if(cellTypeContainer.getProtoType() == MetaDataType.ENUM) {
                    if(StringUtils.isEmpty(value)) {
                        cell.setCellValue("");
                    } else {
                        cell.setCellValue(value + "." + cellTypeContainer.getDictMap().get(String.valueOf(value)));
                    }
                } else {
                    if (value instanceof Boolean) {
                        // Booleans are written as the text "TRUE" or "FALSE", not as boolean
                        // cells.
                        cell.setCellValue(String.valueOf(value).toUpperCase());
                    }  else if (null == value) {
                        cell.setCellValue("");
                    }
                }
                break;
            default:
                cell.setCellValue(String.valueOf(value));
                break;
        }
        // 校验不通过添加
        if (null != rowMap.get(cellTypeContainer.getKeyName() + ERROR_FIELD_SUFFIX)) {
            ExcelHellper.addComment(cell, String.valueOf(rowMap.get(cellTypeContainer.getKeyName() + ERROR_FIELD_SUFFIX)), EXCEL_SUFFIX);
        }
    }

    /**
     * Containers flagged as business keys, in input order; createDataExcel uses them as the keys a
     * child sheet copies from its parent.
     */
    public List<CellTypeContainer> getBusinessKeyContainer(List<CellTypeContainer> cellTypes) {
        List<CellTypeContainer> cellTypeContainers = new LinkedList<>();
        for (CellTypeContainer cellType : cellTypes) {
            if (cellType.getBusinessKey()) {
                cellTypeContainers.add(cellType);
            }
        }
        return cellTypeContainers;
    }

    private void createChildSheet(Workbook wb, int rowIndex, List<CellTypeContainer> businessKeyContainer,
                                  CellTypeContainer cellTypeContainerMain,
                                  String locale,
                                  List<Map<String, Object>> errorTable) {

        String sheetName = getSheetName(cellTypeContainerMain.getKeyName(), cellTypeContainerMain.getKeyDescription(), false);
        Sheet sheet = wb.createSheet(sheetName);

        List<CellTypeContainer> cellTypes = cellTypeContainerMain.getChildren();
        addBkContainer(cellTypes, businessKeyContainer);
        int parentIdSize = businessKeyContainer.size();

        createSheetHeader(wb, sheet, cellTypes, locale, null);
        fillSheetData(sheet, rowIndex, parentIdSize, cellTypeContainerMain, cellTypes, errorTable);
    }

    /**
     * Moves the business-key containers to the front of cellTypes: each entry with a matching key
     * name is removed, then all of businessKeyContainer is inserted at index 0 in its own order.
     * For example, [qty, orderNo, price] with keys [orderNo] becomes [orderNo, qty, price]. The
     * list is changed in place, and keys not already in it are inserted too.
     */
    public void addBkContainer(List<CellTypeContainer> cellTypes, List<CellTypeContainer> businessKeyContainer){
        Iterator<CellTypeContainer> cellTypeIterator = cellTypes.iterator();
        while (cellTypeIterator.hasNext()){
            CellTypeContainer cellType = cellTypeIterator.next();
            Iterator<CellTypeContainer> bkTypeIterator = businessKeyContainer.iterator();
            while (bkTypeIterator.hasNext()){
                CellTypeContainer bkType = bkTypeIterator.next();
                if(cellType.getKeyName().equals(bkType.getKeyName())){
                    cellTypeIterator.remove();
                }
            }

        }
        cellTypes.addAll(0,businessKeyContainer);
    }

    private void createSheetHeader(Workbook wb, Sheet sheet, List<CellTypeContainer> cellTypes, String locale, Set<String> requiredFields) {

        DataFormat fmt = wb.createDataFormat();
        int index = 0;
        for (int i = 0; i < cellTypes.size(); i++) {
            MetaDataType metaDataType = cellTypes.get(i).getProtoType();
            CellTypeContainer cellTypeContainer = cellTypes.get(i);
            // 字段名带后缀的不填充列
            if(cellTypeContainer.getKeyName().contains(ERROR_FIELD_SUFFIX)) {
                continue;
            }
            // 每列生成一个cellStyle
            CellStyle cellStyle = wb.createCellStyle();
            cellTypeContainer.setCellStyle(cellStyle);
            switch (metaDataType) {
                case STRING:
                    if(null != cellTypeContainer.getPrecision() && cellTypeContainer.getPrecision().length != 0) {
                        ExcelUtil.excelRuleStringLength(locale, sheet,0, cellTypeContainer.getPrecision()[0], 2, 65536, index, index);
                    }
                    cellStyle.setDataFormat(fmt.getFormat("@"));
                    sheet.setDefaultColumnStyle(index, cellStyle);
                    break;
                case NUMBER:
                    ExcelUtil.excelRuleIsNumber(locale, sheet, 2, 65536, index, index);
                    break;
                case DATE:
                    // 设置单元格格式
                    cellStyle.setDataFormat(fmt.getFormat(cellTypeContainer.getDateFormat()));
                    sheet.setDefaultColumnStyle(index, cellStyle);
                    ExcelUtil.excelRuleDateFormat(locale, sheet, "1720-01-01", "", cellTypeContainer.getDateFormat(), 2, 65536, index, index);

                    break;
                case OBJECT:
                    if(null != cellTypeContainer.getListEnum() && cellTypeContainer.getListEnum().length != 0) {
                        ExcelUtil.excelRuleSelect(locale, sheet, cellTypeContainer.getListEnum(), 2, 65536, index, index);
                    }
                    break;
                case BOOLEAN:
                    ExcelUtil.excelRuleSelect(locale, sheet, cellTypeContainer.getListEnum(), 2, 65536, index, index);
                    break;
                case ENUM:
                    if(null != cellTypeContainer.getListEnum() && cellTypeContainer.getListEnum().length != 0) {
                        ExcelUtil.excelRuleSelect(locale, sheet, cellTypeContainer.getListEnum(), 2, 65536, index, index);
                    }
                    break;
            }
            index ++;
        }

        Row headRow1 = sheet.createRow(0);
        Row headRow2 = sheet.createRow(1);

        index = 0;
        for (int i = 0; i < cellTypes.size(); i++) {
            // 跳过错误字段
            if(cellTypes.get(i).getKeyName().contains(ERROR_FIELD_SUFFIX) ||
                    //如果是数组，就不放入head中
                    cellTypes.get(i).getArray()) {
                continue;
            }
            Cell cell1 = headRow1.createCell(index);
            Cell cell2 = headRow2.createCell(index);
            if(!CollectionUtils.isEmpty(requiredFields) && requiredFields.contains(cellTypes.get(i).getKeyName())) {
                cell1.setCellValue(ExcelUtil.addRequiredMark((XSSFWorkbook)wb,
                        cellTypes.get(i).getKeyDescription(),
                        wb.getFontAt(cell1.getCellStyle().getFontIndex())));
                cell2.setCellValue(cellTypes.get(i).getKeyName());
            } else {
                cell1.setCellValue(cellTypes.get(i).getKeyDescription());
                cell2.setCellValue(cellTypes.get(i).getKeyName());
            }
            index ++;
        }
    }

    /**
     * Excel表最大长度31,特殊字符:\\/*[]?
     *
     * @param nameEN nameEN
     * @param nameZH nameZH
     * @param header 是否主表
     * @return Excel表sheet名称
     */
    public static String getSheetName(String nameEN, String nameZH, Boolean header) {

        // Builds "description(name)" within Excel's 31-character sheet name limit. A name of 30 or
        // 31 characters is used alone. A longer name gives "sheet1" for the main sheet, or
        // otherwise the name alone with illegal characters replaced.
        int sizeZH = nameZH.length();
        int sizeEN = nameEN.length();

        if (sizeEN > 31) {
            //主表返回 sheet1
            if (header) {
                return "sheet1";
            } else {
                return replaceIllegalSheetName(nameEN);
            }
        }
        if (sizeEN == 31 || sizeEN == 30) {
            return replaceIllegalSheetName(nameEN);
        }
        StringBuilder sb = new StringBuilder();
        // An empty description gives "(name)".
        if (nameZH == null || nameZH.isEmpty()) {
            sb.append("(").append(nameEN).append(")");
            return replaceIllegalSheetName(sb.toString());
        }
        //sizeEN、sizeZH 不含（）,加 2 为（）
        if (sizeEN + sizeZH + 2 > 31) {
            //sizeEN 与（） 两个字符， 加 5 是 （）和 3个点
            int offset = 31 - sizeEN - 5;
            // For example, a 20-character name and a 15-character description give 37 > 31, so
            // offset is 31 - 20 - 5 = 6. The description becomes its first 6 characters plus
            // "...", for 9 + 1 + 20 + 1 = 31 characters. A 26-character name gives offset 0 and
            // the result "(name)" at 28 characters.
            if (offset <= 0) {
                //sizeEN 超过31-（）长度，则只取 subSheet-(subSheetNameEN)
                nameZH = "";
            } else {
                //（subSheetNameZH后3个点(subSheetNameEN)） 长度为31
                nameZH = nameZH.substring(0, offset);
                nameZH = nameZH + "...";
            }
        }
        sb.append(nameZH).append("(").append(nameEN).append(")");

        return replaceIllegalSheetName(sb.toString());
    }

    /**
     * 剔除sheetName的特殊字符,excel中以下符号不支持:\\/*[]?
     *
     * @param sheetName sheetName
     * @return 剔除特殊字符的sheetName
     */
    private static String replaceIllegalSheetName(String sheetName) {
        // Replaces each of : \ / ? * [ ] with "_". The character count stays the same, so the
        // length limits worked out above still hold.
        return sheetName.replaceAll("[:\\\\/\\?\\*\\[\\]]", "_");
    }

    /**
     * 剔除sheetName的特殊字符,excel中以下符号不支持:\\/*[]?
     *
     * @param sheetName sheetName
     * @return 剔除特殊字符的sheetName
     */
    private static String replaceIllegalSheetName(String sheetName, String replaceCharacter) {
        String illegalCharacters = "[:]\\/?*";
        if(replaceCharacter.length() > 1 || illegalCharacters.contains(replaceCharacter)){
            return replaceIllegalSheetName(sheetName);
        }
        return sheetName.replaceAll("[:\\\\/\\?\\*\\[\\]]", replaceCharacter);
    }

    public static void main(String[] args) {
        System.out.println(replaceIllegalSheetName("abbddddf?e","-"));
        System.out.println(replaceIllegalSheetName("abbddddf?e","]"));
        System.out.println(replaceIllegalSheetName("abbddddf?e","]]]]"));
        String subSheetNameZH = "BOM信息维护";
        System.out.println("原本：  " + subSheetNameZH + "(" + "DataEntry_tbds_bom_maintenance" + ")");
        String subSheetNameEN = "DataEntry:tbds?bom[maintenancei";
        System.out.println("英文长度:" + subSheetNameEN.length() + "  " + getSheetName(subSheetNameEN, subSheetNameZH, true) + " size:" + getSheetName(subSheetNameEN, subSheetNameZH, true).length());
        subSheetNameEN = "DataEntry:tbds?bom[maintenance";
        System.out.println("英文长度:" + subSheetNameEN.length() + "  " + getSheetName(subSheetNameEN, subSheetNameZH, true) + " size:" + getSheetName(subSheetNameEN, subSheetNameZH, true).length());
        subSheetNameEN = "DataEntry:tbds?bom[maintenanc";
        System.out.println("英文长度:" + subSheetNameEN.length() + "  " + getSheetName(subSheetNameEN, subSheetNameZH, true) + " size:" + getSheetName(subSheetNameEN, subSheetNameZH, true).length());
        subSheetNameEN = "DataEntry_tbds_bom_mainte";
        System.out.println("英文长度:" + subSheetNameEN.length() + " " + getSheetName(subSheetNameEN, subSheetNameZH, true) + " size:" + getSheetName(subSheetNameEN, subSheetNameZH, true).length());
        subSheetNameEN = "DataEntry_tbds_bom_m";
        System.out.println("英文长度:" + subSheetNameEN.length() + " " + getSheetName(subSheetNameEN, subSheetNameZH, true) + " size:" + getSheetName(subSheetNameEN, subSheetNameZH, true).length());
        subSheetNameEN = "DataEntry_tbds_bom_main";
        System.out.println("英文长度:" + subSheetNameEN.length() + " " + getSheetName(subSheetNameEN, subSheetNameZH, true) + " size:" + getSheetName(subSheetNameEN, subSheetNameZH, true).length());
        subSheetNameEN = "DataEntry_tbds_bom_mainten";
        System.out.println("英文长度：" + subSheetNameEN.length() + " " + getSheetName(subSheetNameEN, subSheetNameZH, true) + " size:" + getSheetName(subSheetNameEN, subSheetNameZH, true).length());
    }
}
