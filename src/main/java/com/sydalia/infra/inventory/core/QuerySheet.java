/*
 * Fills a sheet from a database query, one spreadsheet row per result row, with headers taken
 * either from the query's column names or from the template's first row.
 */
package com.sydalia.infra.inventory.core;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class QuerySheet extends Sheet {

	private String m_queryName;
	private String m_queryFile;
	private boolean m_addHeaders;

	public QuerySheet(HSSFWorkbook workBook,String sheetName, 
			String queryName, String queryFile, boolean addHeaders) {
		super(workBook,sheetName);
		m_queryName = queryName;
		m_queryFile = queryFile;
		m_addHeaders = addHeaders;
	}

	@Override
	public void createSheet() throws PssInternalException  {
		// Without add-headers, the template's existing first row is rewritten in place, so query
		// rows start below it.
		if (! m_addHeaders) {
			addSheetHeaders();
		}
		I3DbQuery query = new I3DbQuery(m_queryName,m_queryFile);
		// With add-headers, the first result row is written twice: once as column names, then as
		// values. Two rows with columns A,B give A,B / a1,b1 / a2,b2.
		boolean firstRow  = m_addHeaders;
		while (query.skipToNextRow()) {
			LinkedList<Parameter> parameters = query.getCurrentRowParameters();
			if (firstRow) {
				addRow(true, parameters);
				firstRow = false;
			}
			addRow(false, parameters);
		}
	}
	private void addRow(boolean firstRow, LinkedList<Parameter> parameters) throws PssInternalException {
		ArrayList<String> values = new ArrayList<String>();
		for (Parameter parameter : parameters) {
			if (firstRow) {
				values.add(parameter.getName());
			} 
			else {
				values.add(parameter.getValue());
			}
		}
		addRow(values);
	}
}
