/*
 * Produces the inventory Excel report. The constructor checks the user's administrate-execute
 * permission before any report is built. createReport opens the workbook template, lets
 * InventoryConfig build one Sheet per configured entry, has each sheet fill its rows, and writes
 * the workbook to the given file. createReportForGui writes a time-stamped file into the GUI
 * distribution folder, then deletes the files chosen by FileFilterByTime and returns the new
 * file's name without its folder.
 */
package com.sydalia.infra.inventory.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class Inventory {
	public static final String EXCEL_OUTPUT_FILE_NAME = "Inventory_Report_";
	public static final String EXCEL_OUTPUT_FILE_EXT = ".xls";
	public static final String EXCEL_OUTPUT_FILE_GUI_FOLDER = "products/gui/website/webapps/i3/distribution/";

	private String m_userId;

	public Inventory(String userId) throws PssInternalException {
		m_userId = userId;
		// A null userId skips the permission check entirely; otherwise verifyPermission on the
		// "IN" technology resource runs here, before any report work.
		if (m_userId != null) {
			UserPermissionsManager manager = new UserPermissionsManager(userId);	
			manager.verifyPermission(ResourceTypeTechnology.getInstance(), 
									 "IN", 
									 new Permission[] {UserPermissionsManager.ADMINISTRATE_EXECUTE});	

		}

	}

	public String createReportForGui() throws PssInternalException {
		// The name is the folder, then "Inventory_Report_", then the time text from
		// getTimeForFileName, then ".xls".
		String outputFileName = EXCEL_OUTPUT_FILE_GUI_FOLDER + EXCEL_OUTPUT_FILE_NAME + new EnhancedTime().getTimeForFileName() + EXCEL_OUTPUT_FILE_EXT;
		createReport(outputFileName);
		cleanOldFiles();
		return new EnhancedFile(outputFileName).getFileWithoutFolder();
	}

	public void createReport(String fileName) throws PssInternalException {
		HSSFWorkbook workBook;
		try {
			workBook = new HSSFWorkbook(new EnhancedFile("./products/i3fp/inventory/template.xls").getInputStream());
		} catch (Exception e) {
			throw new InfraException(e,"failed using inventory template file");
		}

		// Sheets are filled in configuration order, each writing into the template sheet of its
		// own name.
		for (Sheet sheet : new InventoryConfig(workBook,m_userId).getSheets()) {
			sheet.createSheet();
		}

		FileOutputStream out = null;
		try {
			out = new EnhancedFile(fileName).getOuputStream();
			workBook.write(out);
			out.close();
		} catch (Exception e) {
			throw new InfraException(e,"failed writing inventory report file");
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}		
	}
	private void cleanOldFiles()  {
		File outputFilesFolder = new File(EXCEL_OUTPUT_FILE_GUI_FOLDER);
		String[] filesToDelete = outputFilesFolder.list(new FileFilterByTime(EXCEL_OUTPUT_FILE_NAME,EXCEL_OUTPUT_FILE_EXT));
		for (int i=0; i<filesToDelete.length; i++)
		{
			File fileToDelete = new File(EXCEL_OUTPUT_FILE_GUI_FOLDER + "/" + filesToDelete[i]);
			fileToDelete.delete();
		}
}

}
