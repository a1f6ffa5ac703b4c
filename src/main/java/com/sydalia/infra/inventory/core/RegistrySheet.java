/*
 * Writes one row per proxy of the RegisteredProductPw product: the proxy alias under a Node
 * header, followed by one registry value per configured column. The header row is emitted just
 * before the first proxy, so with no proxies the sheet stays empty.
 */
package com.sydalia.infra.inventory.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.inventory.InventoryLogger;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Registry entries per node.
 */
public class RegistrySheet extends Sheet {
	private LinkedList<Parameter> m_columns;

	public RegistrySheet(HSSFWorkbook workBook,String sheetName,LinkedList<Parameter> columns) {
		super(workBook,sheetName);
		m_columns = columns;
	}

	@Override
	public void createSheet() throws PssInternalException  {
		boolean first = true;
		for (DbProxy proxy : DbProxies.loadByProduct(RegisteredProductPw.PRODUCT_CODE, true)) {
			if (first) {
				first = false;
				ArrayList<String> values = new ArrayList<String>();
				values.add("Node");
				for (Parameter parameter : m_columns) {
					values.add(parameter.getName());
				}
				addRow(values);
			}
			addRow(proxy);
		}
	}
	
	private void addRow(DbProxy proxy) throws PssInternalException  {
		ArrayList<String> values = new ArrayList<String>();
		values.add(proxy.getAlias());
		for (Parameter parameter : m_columns) {
			String value = "";
			try {
				// For proxy id 7 and column path a/b the key is /main/registry_proxies/proxy7/a/b.
				// A lookup failure is logged at fine level and leaves an empty cell, so one
				// missing key never aborts the sheet.
				value = QuickRegistry.getValue("/main/registry_proxies/proxy" + proxy.getId() + "/" + parameter.getValue());
			}
			catch(Exception e) {
				InventoryLogger.getLogger().fine("ignoring error",e);
			}
			values.add(value);
		}
		addRow(values);
	}
}
