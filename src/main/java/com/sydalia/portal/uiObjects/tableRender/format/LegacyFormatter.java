/*
 * Fallback formatter for unmatched format types; it builds a LegacyCell from the value element,
 * format type, table id, Formatter, Theme and the row.
 */
package com.sydalia.portal.uiObjects.tableRender.format;

import com.sydalia.portal.shared.format.Formatter;
import com.sydalia.portal.shared.general.Theme;
import com.sydalia.portal.uiObjects.tableRender.table.TableCellAPI;
import com.sydalia.portal.uiObjects.tableRender.table.cell.LegacyCell;

import org.jdom.Element;

public class LegacyFormatter extends FormatterAbstract implements FormatterAPI{

	protected String m_formatType;
	/**
	 * Fixed per instance; the factory creates one formatter per cell, so this is that cell's row.
	 */
	private Element m_row;
	
	public LegacyFormatter(String p_formatType, Formatter p_formatter, Theme p_theme, Element p_row) {
		super(p_formatter, p_theme);
		m_formatType = p_formatType;
		m_row = p_row;
	}
	
	@Override
	public TableCellAPI format(Element p_valueElement, String p_tableId){
		return new LegacyCell(p_valueElement, m_formatType, p_tableId, m_formatter, m_theme, m_row);
	}
}
