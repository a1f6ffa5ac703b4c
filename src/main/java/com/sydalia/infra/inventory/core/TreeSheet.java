package com.sydalia.infra.inventory.core;

import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * This class, creates a tree inventory excel sheet
 */

public class TreeSheet extends Sheet 
{
	private String m_userId;
	
	/**
	 * Constructor
	 * @param workBook - the book where the sheet will reside
	 * @param sheetName - sheet's name
	 * @param userId - the user invoked this inventory
	 */
	public TreeSheet(HSSFWorkbook workBook, String sheetName, String userId)
	{
		super(workBook, sheetName);
		m_userId = userId;
	}
	
	/**
	 *	creates the tree inventory sheet
	 */
	public void createSheet() throws PssInternalException
	{
		// Rows cover only the instances this user can reach with the administrate-view permission,
		// in the order the tree returns them.
		List<I3Instance> instances = new TreeNodeRoot(m_userId, UiLanguage.DEFAULT, UserPermissionsManager.ADMINISTRATE_VIEW).getInstances();
		
		// The header row is added before any instance row. Columns line up with getInventory()
		// values only by position.
		ArrayList<String> row = new ArrayList<String>();
		row.add("Instance Name");
		row.add("Technology");
		row.add("Server");
		row.add("Vendor");
		row.add("Environment(AppTier)");
		row.add("Node");
		row.add("Criticality");
		row.add("Type");
		row.add("Location");
		row.add("Tag");
		row.add("Comment");
		row.add("Monitored");
		
		// Server columns follow the fixed headers, each prefixed with "Server ".
		ServersSheet.addServerColumnsHeaders(row, "Server ");
		
		addRow(row);
		
		for (I3Instance instance : instances)
			addRow(instance.getInventory());
	}
}
