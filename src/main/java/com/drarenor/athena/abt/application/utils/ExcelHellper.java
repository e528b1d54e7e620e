package com.drarenor.athena.abt.application.utils;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class ExcelHellper {
    private static final String XLSX_SUFFIX = ".xlsx";

    /**
     * Puts a comment holding text on the cell. The workbook's file suffix picks the anchor and
     * rich text kind: ".xlsx" the XSSF ones, any other the HSSF ones.
     */
    public static void addComment(Cell cell, String text, String suffix) {
        int row = cell.getRowIndex();
        int col = cell.getColumnIndex();
        boolean xlsx = XLSX_SUFFIX.equals(suffix);
        ClientAnchor anchor = xlsx ? new XSSFClientAnchor(0, 0, 0, 0, col, row, col + 3, row + 3)
                : new HSSFClientAnchor(0, 0, 0, 0, (short) col, row, (short) (col + 3), row + 3);
        Comment comment = cell.getSheet().createDrawingPatriarch().createCellComment(anchor);
        comment.setString(xlsx ? new XSSFRichTextString(text) : new HSSFRichTextString(text));
        cell.setCellComment(comment);
    }
}
