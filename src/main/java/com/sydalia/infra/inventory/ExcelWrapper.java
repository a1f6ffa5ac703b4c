package com.sydalia.infra.inventory;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * Writes rows of text cells into an Excel sheet.
 */
public class ExcelWrapper {

	/**
	 * Fills the row (created when missing) with one text cell per value, from the first column; a
	 * null value gives an empty cell.
	 */
	public static HSSFRow createRow(HSSFSheet sheet, int rowNumber, String[] values) {
		HSSFRow row = sheet.getRow(rowNumber);
		if (row == null) {
			row = sheet.createRow(rowNumber);
		}
		for (int i = 0; i < values.length; i++) {
			row.createCell(i).setCellValue(values[i] == null ? "" : values[i]);
		}
		return row;
	}
}
