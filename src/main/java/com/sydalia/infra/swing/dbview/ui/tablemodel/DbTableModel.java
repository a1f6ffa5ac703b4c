/*
 * Holds XML query rows as a read-only Swing table and can write them to an Excel sheet. load takes
 * the column list from the element names of the first row child and stores each row as a map from
 * fixed column name to element text. Every cell lookup, both in getValueAt and in the export, goes
 * through getColumnName into that map. The same object also serves as cell renderer and adds the
 * cell text as a tooltip. Before load, both counts are zero and export returns false.
 */
package com.sydalia.infra.swing.dbview.ui.tablemodel;

import com.sydalia.infra.inventory.ExcelWrapper;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;

import java.awt.Component;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jdom.Element;

/**
 * Read-only table model built from XML rows.
 */
public class DbTableModel implements TableModel, TableCellRenderer
{
	/**
	 * One map per row element, keyed by the fixed column name; a key absent from a row reads back
	 * as null.
	 */
	ArrayList<Hashtable<String, String>>	m_data;
	/**
	 * Column names in the element order of the first row only; names that appear only in later
	 * rows stay in the row maps but are never shown or exported.
	 */
	ArrayList<String>										m_columns;

	/**
	 * Replaces both lists on each call; no listener is told of the change, since none are kept.
	 */
	public void load(Element xmlData) throws Exception
	{
		m_columns = new ArrayList<String>();
		loadColumns(xmlData);
		m_data = new ArrayList<Hashtable<String, String>>();
		loadData(xmlData);
	}

	private void loadData(Element xmlData)
	{
		for (Element row: XMLUtility.getChildren(xmlData, "row"))
		{
			m_data.add(getRowData(row));
		}
	}

	public boolean exportToExcel(String outFileName) throws Exception
	{
		if ((m_columns == null) || (m_data == null))
		{
			return false;
		}

		HSSFWorkbook workBook;
		try
		{
			workBook = new HSSFWorkbook();
		}
		catch (Exception e)
		{
			throw new InfraException(e, "failed usign inventory template file");
		}

		HSSFSheet sheet = workBook.createSheet("data");

		// Row 0 holds the headers; data rows follow from row 1, in load order.
		short rowNumber = 0;

		// create headers
		sheet.createRow(rowNumber);
		ExcelWrapper.createRow(sheet, rowNumber, m_columns.toArray(new String[0]));

		for (Hashtable<String, String> rowData: m_data)
		{
			rowNumber++;
			addDataToExcel(rowData, sheet, rowNumber);
		}

		FileOutputStream out;
		try
		{
			out = new EnhancedFile(outFileName).getOuputStream();
			workBook.write(out);

			out.close();
		}
		catch (Exception e)
		{
			throw new InfraException(e, "failed writing inventory report file");
		}

		return true;
	}

	/**
	 * Builds the values in column order by name lookup, so a row missing a column passes null in
	 * that position.
	 */
	private void addDataToExcel(Hashtable<String, String> rowData, HSSFSheet sheet, short rowNumber)
	{
		ArrayList<String> data = new ArrayList<String>();

		for (int i = 0; i < m_columns.size(); i++)
		{
			data.add(rowData.get(getColumnName(i)));
		}
		ExcelWrapper.createRow(sheet, rowNumber, data.toArray(new String[0]));
	}

	private Hashtable<String, String> getRowData(Element row)
	{
		Hashtable<String, String> rowData = new Hashtable<String, String>();

		for (Element child: XMLUtility.getChildren(row))
		{
			rowData.put(fixName(child.getName()), child.getText());
		}
		return rowData;
	}

	private void loadColumns(Element xmlData)
	{
		Element firstRow = xmlData.getChild("row");
		// With no row child the column list stays empty and the table shows zero columns.
		if (firstRow == null)
		{
			return;
		}

		for (Element child: XMLUtility.getChildren(firstRow))
		{
			m_columns.add(fixName(child.getName()));
		}
	}

	/**
	 * Turns underscores into spaces and uppercases the first character, e.g. first_name becomes
	 * First name; columns and row keys both go through it so they match.
	 */
	private String fixName(String name)
	{
		name = new EnhancedString(name).replaceAll("_", " ");
		name = EnhancedString.upper(name.charAt(0) + "") + name.substring(1);
		return name;
	}

	@Override
	public void addTableModelListener(TableModelListener l)
	{
		// does not refresh
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		return String.class;
	}

	@Override
	public int getColumnCount()
	{
		if (m_columns == null)
		{
			return 0;
		}
		return m_columns.size();
	}

	@Override
	public String getColumnName(int columnIndex)
	{
		return m_columns.get(columnIndex);
	}

	@Override
	public int getRowCount()
	{
		if (m_data == null)
		{
			return 0;
		}
		return m_data.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// Rows past the end give null; the column index must still be below getColumnCount.
		if (rowIndex >= m_data.size())
		{
			return null;
		}
		return m_data.get(rowIndex).get(getColumnName(columnIndex));
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}

	@Override
	public void removeTableModelListener(TableModelListener l)
	{
		// does not refresh
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		// do nothing
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// A fresh default renderer per cell, so the tooltip set here belongs only to this cell; a
		// null value clears it.
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();

		renderer.setToolTipText(value == null ? null : value.toString());

		return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

	}
}
