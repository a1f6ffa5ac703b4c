/*
 * Turns the inventory settings registry tree into the ordered list of Sheet objects that Inventory
 * fills. Each child element's type attribute selects a query, servers or tree sheet. Any other
 * value yields a registry sheet whose columns come from the child's own elements.
 */
package com.sydalia.infra.inventory.core;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.LinkedList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jdom.Element;

public class InventoryConfig {
	private LinkedList<Sheet> m_sheets = new LinkedList<Sheet>();

	public InventoryConfig(HSSFWorkbook workBook, String userId) throws PssInternalException {
		Element rootElement = QuickRegistry.getTree("/registry/products/infrastructure/inventory/settings");
		Element sheetXml;
		for (Object child : rootElement.getChildren()) {
			sheetXml = (Element) child;
			String sheetName = sheetXml.getAttributeValue("name");
			String sheetType = sheetXml.getAttributeValue("type");
			Sheet sheet;
			// Each child must carry a type attribute, since equals is called on it directly.
			if (sheetType.equals("query")) {
				String sheetQuery = sheetXml.getAttributeValue("query");
				String sheetQueryFileName = sheetXml.getAttributeValue("queryfile");
				// add-headers defaults to true when the attribute is absent.
				boolean addHeaders = XMLUtility.getAttributeAsBooleanWithDefault(sheetXml, "add-headers", true);
				sheet = new QuerySheet(workBook, sheetName, sheetQuery, sheetQueryFileName, addHeaders);
			} 
			else if (sheetType.equals("servers")) {
				sheet = new ServersSheet(workBook, sheetName);
			}
			else if (sheetType.equals("tree")) {
				sheet = new TreeSheet(workBook, sheetName, userId);
			}
			else {
				LinkedList<Parameter> columnList = new LinkedList<Parameter>();
				for (Object childSheet : sheetXml.getChildren()) {
					Element currColumn = (Element) childSheet;
					// Each column pairs its header name with a registry path that RegistrySheet
					// appends under every proxy's key.
					columnList.add(new Parameter(currColumn.getAttributeValue("name"), currColumn.getAttributeValue("path")));
				}
				sheet = new RegistrySheet(workBook, sheetName,columnList);
			}
			m_sheets.add(sheet);
		}
	}

	public LinkedList<Sheet> getSheets() {
		return m_sheets;
	}
}
