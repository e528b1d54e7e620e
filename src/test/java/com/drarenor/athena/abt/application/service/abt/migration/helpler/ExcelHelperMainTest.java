/*
 * Runs ExcelHelper.main with standard output captured, then checks chosen printed lines, each
 * giving a sheet-name length within Excel's 31-character limit.
 */
package com.drarenor.athena.abt.application.service.abt.migration.helpler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ExcelHelperMainTest {

    @Test
    void mainPrintsSheetNamesWithinExcelRules() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The capturing stream is UTF-8 to match the decode below, which keeps the Chinese text in
        // the expected lines intact.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            ExcelHelper.main(new String[0]);
        } finally {
            // Restoring the original stream in finally keeps later tests printing normally even if
            // main throws.
            System.setOut(out);
        }
        String[] lines = new String(buffer.toByteArray(), StandardCharsets.UTF_8).split("\\R");
        assertEquals("abbddddf-e", lines[0]);
        assertEquals("abbddddf_e", lines[1]);
        assertEquals("abbddddf_e", lines[2]);
        assertEquals("英文长度:31  DataEntry_tbds_bom_maintenancei size:31", lines[4]);
        assertEquals("英文长度:29  (DataEntry_tbds_bom_maintenanc) size:31", lines[6]);
        assertEquals("英文长度:25 B...(DataEntry_tbds_bom_mainte) size:31", lines[7]);
        assertEquals("英文长度:20 BOM信息维护(DataEntry_tbds_bom_m) size:29", lines[8]);
    }
}
