/*
 * Cell that renders as a javascript: link calling a per-table function named from
 * LINK_ONCLICK_FUNC plus the table id. The href attribute is escaped as a JavaScript string and
 * passed as the argument, and without an href the cell shows only its display value.
 */
package com.sydalia.portal.uiObjects.tableRender.table.cell;

import com.sydalia.portal.shared.format.Formatter;
import com.sydalia.portal.shared.general.Theme;
import com.sydalia.portal.uiObjects.tableRender.table.TableCell;

import org.jdom.Element;

public class LinkI3LaunchCell extends TableCell
{
	public static String LINK_ONCLICK_FUNC = "drill_i3_";
	public static String DRILL_I3_CONTEXT_PARAMETER = "drillI3Context";
	private String m_href;
	
	@Override
	protected String getCellContentHtml() {
		
		if (m_href == null) {
			return getDisplayValue();
		}
		
		return "<a href=\"javascript:" + LINK_ONCLICK_FUNC + 
		m_tableId + "('" + toJsStringContent(getHref()) + "')\">" + getDisplayValue() + "</a>";
	}
	
	/**
	 * Same escaping as the helper in LinkCell, but a null input returns null instead of failing.
	 */
	private static String toJsStringContent(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns the href attribute, or the display value when the attribute is absent.
	 */
	private String getHref() {
		if (m_href != null) {
			return m_href;
		}
		
		return getDisplayValue();
	}
		
	public LinkI3LaunchCell(Element cellElement, String tableId, String formatType,
			Formatter formatter, Theme theme) {
		super(cellElement, tableId, formatType, formatter, theme, null);
		m_href = cellElement.getAttributeValue("href");
	}
}
