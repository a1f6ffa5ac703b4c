/*
 * Builds a LinkCell for "link" columns from the field element, table id, format type, Formatter
 * and Theme; Table emits a script function named LinkCell.LINK_ONCLICK_FUNC plus the table id for
 * drill clicks.
 */
package com.sydalia.portal.uiObjects.tableRender.format;

import com.sydalia.portal.shared.format.Formatter;
import com.sydalia.portal.shared.general.Theme;
import com.sydalia.portal.uiObjects.tableRender.table.TableCellAPI;
import com.sydalia.portal.uiObjects.tableRender.table.cell.LinkCell;

import org.jdom.Element;

public class LinkFormatter extends FormatterAbstract implements FormatterAPI{


	protected String m_formatType;

	
	public LinkFormatter(String p_formatType, Formatter p_formatter, Theme p_theme) {
		super(p_formatter, p_theme);
		m_formatType = p_formatType;
	}
	
	@Override
	public TableCellAPI format(Element p_origXml,String p_tableId) {
		return new LinkCell(p_origXml, p_tableId, m_formatType, m_formatter,m_theme );
	}
}
