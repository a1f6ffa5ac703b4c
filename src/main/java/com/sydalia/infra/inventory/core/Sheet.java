/*
 * Base for inventory sheets: binds to the template sheet with the given name and appends rows one
 * after another from row 0.
 */
package com.sydalia.infra.inventory.core;

import com.sydalia.infra.inventory.ExcelWrapper;
import com.sydalia.shared.exception.PssInternalException;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;

public abstract class Sheet  {
	public abstract void createSheet() throws PssInternalException ;
	
	private HSSFSheet m_sheet;
	private int m_rowNumber = 0;
	
	public Sheet(HSSFWorkbook workBook,String name) {
		// POI returns null when the template has no sheet by this name.
		m_sheet = workBook.getSheet(name);
	}

	protected void addRow(ArrayList<String> values) {
		// The short cast limits row indexes to 32767; larger counts wrap to negative values.
		ExcelWrapper.createRow(m_sheet, (short)m_rowNumber, values.toArray(new String[0]));
		m_rowNumber++;
	}
	
	
	protected void addSheetHeaders() {
		Iterator<Cell> cells = m_sheet.getRow(0).cellIterator();
		ArrayList<String> values = new ArrayList<String>();
		while(cells.hasNext()) {
			values.add(cells.next().getStringCellValue());
		}
		addRow(values);
	}	
}
