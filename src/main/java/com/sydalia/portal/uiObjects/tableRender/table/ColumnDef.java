/*
 * Holds the display settings of one table column and derives three of them. The width is
 * normalized from the given string, the alignment is inferred from the format type, and the
 * caption is resolved through the resource lookup. TableBuffer reads these getters when writing
 * header cells, and RowBuffer reads them when opening each data cell; RowBuffer also overwrites
 * the cell class of the last column. A non-null sort direction marks the column as sorted and
 * shows an icon, while a non-empty sort column id makes the header clickable.
 */
package com.sydalia.portal.uiObjects.tableRender.table;

import com.sydalia.portal.shared.Resource;
import com.sydalia.portal.shared.format.FormatTypes;
import com.sydalia.portal.shared.format.Formatter;
import com.sydalia.portal.shared.general.Theme;

public class ColumnDef {

	/**
	 * Name of the form input that the generated sort script fills with the clicked column id.
	 */
	public static final String SORT_FORM_INPUT = "tableSort";
	private String m_formatType;
	
	protected String m_width, m_caption, m_align, m_cellClass;
	private String m_bgColor, m_bgColorOddRow, m_headerBgColor, m_toolTip, m_sortDirection, m_sortColumnId;
	protected Formatter m_formatter;
	protected Theme m_theme;
	protected Resource m_resource;
	
	public ColumnDef(
			Formatter formatter,
			Theme theme,
			Resource resource,
			String strFormatType, 
			String strWidth, 
			String strCaption,
			String srtHeaderBgColor,
			String strColBGColor, 
			String strColBGColorOddRow,
			String strColToolTip,
			String strSortDirection,
			String strSortColumnId){
		m_formatType = strFormatType;
		// "auto" means no fixed width; anything non-numeric falls back to the default width
		if(strWidth != null && strWidth.equals("auto")) {
			strWidth = "";
		} else {
			// A null width also lands in the catch, since parseInt throws NumberFormatException
			// for null. For example "12px" and null both become "70", while "120" stays "120".
			try{
				Integer.parseInt(strWidth);
			} catch (NumberFormatException nfe){
				strWidth="70";
			}
		}
		m_width = strWidth;
		m_caption = strCaption;
		// The format type must be non-null, because toLowerCase is called on it.
		m_align = _getAlignStrForType(strFormatType.toLowerCase());
		// Empty by default; RowBuffer gives the last column a class string starting with a space,
		// because it is appended right after the unquoted align value.
		m_cellClass = "";
		m_headerBgColor = srtHeaderBgColor;
		m_bgColor = strColBGColor;
		m_bgColorOddRow = strColBGColorOddRow;
		m_toolTip = strColToolTip;
		m_sortDirection = strSortDirection;
		m_formatter = formatter;
		m_theme = theme;
		m_resource = resource;  
		m_sortColumnId = strSortColumnId;
	}
	
	/**
	 * Matches by substring in priority order, so "byteIcon" gives Right because the numeric checks
	 * run first; a type that matches nothing gives Left.
	 */
	private String _getAlignStrForType(String strFormatTypeLC){
		if (strFormatTypeLC.indexOf("number") > -1 || strFormatTypeLC.indexOf("float") > -1 || strFormatTypeLC.indexOf("percentage") > -1 || strFormatTypeLC.indexOf("byte") > -1){
			return "Right";
		} else if (strFormatTypeLC.indexOf("icon") > -1 || strFormatTypeLC.indexOf("checkbox") > -1 || strFormatTypeLC.indexOf("duration")> -1){
			return "Center";
		} else {
			return "Left";
		}
	}
	
	public String getBgColor() {
		return m_bgColor;
	}
	
	public String getAlign() {
		return m_align;
	}
	
	public String getCellClass() {
		return m_cellClass;
	}
	
	public String getFormatType() {
		return m_formatType;
	}
	
	public String getWidth() {
		return m_width;
	}
	
	public String getBgColorOddRow() {
		return m_bgColorOddRow;
	}
	
	public String getHeaderBgColor() {
		return m_headerBgColor;
	}
	
	public String getToolTip() {
		if (m_toolTip != null)
			return m_toolTip;
		else 
			return getCaption();
	} 
	
	public String getCaption() {
		return m_resource.get(m_caption);
	}
	
	public boolean isSorted() {
		if (m_sortDirection != null )
			return true;
		else
			return false;
	}

	public boolean isSortable() {
		if (m_sortColumnId != null && !"".equals(m_sortColumnId) ) {
			return true;
		} else {
			return false;
		}
	}

	public String getSortColumnId() {
		return m_sortColumnId;
	}
	
	public String getSortImgHtml() {
		if (isSorted()) {
			StringBuilder imageHtml = new StringBuilder();
			imageHtml.append("<IMG src='");
			imageHtml.append(m_theme.getImagesPath());
			imageHtml.append(m_formatter.format(m_sortDirection, FormatTypes.ICON.getFormat()).m_strValue);
			imageHtml.append("'/>");

			return imageHtml.toString();
		}
		return "";
	}
}
