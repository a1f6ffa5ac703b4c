/*
 * Checks two rules of the inventory report. ExcelWrapper.createRow fills an existing sheet row
 * with text cells, and FileFilterByTime picks report files by both name and age. The files are
 * created in a TemporaryFolder and their modification times are set by hand.
 */
package com.sydalia.infra.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.inventory.core.FileFilterByTime;

import java.io.File;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of the inventory report: rows are written as text cells, and only reports older than a day
 * are cleaned from the GUI folder.
 */
public class InventoryReportRulesTest
{
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void rowIsFilledFromTheFirstColumnAndKeptWhenPresent() throws Exception
	{
		HSSFWorkbook workBook = new HSSFWorkbook();
		HSSFSheet sheet = workBook.createSheet("data");
		// Row 0 exists before the call, and the count of 1 afterwards shows createRow wrote into
		// it rather than adding another row.
		sheet.createRow(0);

		ExcelWrapper.createRow(sheet, 0, new String[] {"server", null, "7"});

		assertEquals(1, sheet.getPhysicalNumberOfRows());
		assertEquals("server", sheet.getRow(0).getCell(0).getStringCellValue());
		// A null value becomes an empty text cell.
		assertEquals("", sheet.getRow(0).getCell(1).getStringCellValue());
		assertEquals("7", sheet.getRow(0).getCell(2).getStringCellValue());
		workBook.close();
	}

	@Test
	public void onlyOldReportFilesAreCleaned() throws Exception
	{
		File oldReport = m_folder.newFile("Inventory_Report_20200101.xls");
		File newReport = m_folder.newFile("Inventory_Report_20990101.xls");
		File other = m_folder.newFile("template.xls");
		// Twice MAX_AGE back puts these files clearly past the age limit.
		long twoDaysAgo = System.currentTimeMillis() - 2 * FileFilterByTime.MAX_AGE;
		oldReport.setLastModified(twoDaysAgo);
		other.setLastModified(twoDaysAgo);

		FileFilterByTime filter = new FileFilterByTime("Inventory_Report_", ".xls");

		assertTrue(filter.accept(m_folder.getRoot(), oldReport.getName()));
		// This name matches, but the file keeps its current time, so it is too new to be picked.
		assertFalse(filter.accept(m_folder.getRoot(), newReport.getName()));
		// This file is old enough, but its name lacks the report prefix, so it is not picked.
		assertFalse(filter.accept(m_folder.getRoot(), other.getName()));
	}
}
