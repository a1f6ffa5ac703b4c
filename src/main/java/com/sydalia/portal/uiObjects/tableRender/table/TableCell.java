/*
 * Base class for table cells built from a cell XML element; it reads the element's text as the raw
 * value, plus its tooltip, color and icon attributes. getDisplayValue formats the value by the
 * column's format type. toHtml wraps that value in a div carrying a tooltip, unless markup was set
 * with setHtml. RowBuffer reads the font and background getters to style the cell. The color
 * getters translate the codes "1" and "2" into fixed colors.
 */
package com.sydalia.portal.uiObjects.tableRender.table;

import com.sydalia.portal.shared.format.FormatTypes;
import com.sydalia.portal.shared.format.Formatter;
import com.sydalia.portal.shared.general.Theme;

import org.jdom.Element;

public abstract class TableCell implements TableCellAPI {
	protected String m_value;
	protected String m_html;
	protected String m_tooltip;
	protected String m_tableId;
	/**
	 * Row element and table id are kept in protected fields for subclasses.
	 */
	protected Element m_row;
	protected Formatter m_formatter;

	private String m_fontColor;
	private String m_backgroundColor;
	private String m_formatType;
	private String m_bgColor;
	private String m_bgColorOddRow;
	private String m_cellIcon;
	private Theme m_theme;

	public TableCell(Element cellElement, String tableId, String formatType,
			Formatter formatter, Theme theme, Element row) {
		m_theme = theme;
		m_value = cellElement.getText();
		m_tooltip = cellElement.getAttributeValue("tooltip");
		m_tableId = tableId;
		// Both the backgroundColor and bgColor attributes are read; RowBuffer's addCell styles
		// cells with bgColor and bgColorOddRow.
		m_backgroundColor = cellElement.getAttributeValue("backgroundColor");
		m_bgColor = cellElement.getAttributeValue("bgColor");
		m_bgColorOddRow = cellElement.getAttributeValue("bgColorOddRow");
		m_cellIcon = cellElement.getAttributeValue("cellIcon");
		m_fontColor = cellElement.getAttributeValue("fontColor");
		m_formatType = formatType;
		m_formatter = formatter;
		m_row = row;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.portal.uiObjects.tableRender.table.TableCellAPI#getDisplayValue()
	 */
	@Override
	public String getDisplayValue() {
		// The value is formatted before the type checks, even for link types, which return the raw
		// text instead.
		String value = m_formatter.format(m_value, m_formatType).m_strValue;
		if ("link".equals(m_formatType) || "linkI3Launch".equals(m_formatType)) {
			return m_value;
		} else if (FormatTypes.ICON.getFormat().equals(m_formatType)) {
			// Icon cells yield an image path, the theme images path plus the formatted value,
			// rather than an IMG tag.
			return m_theme.getImagesPath() + value;
		} else {
			return addCellIcon(value);
		}
	}

	/**
	 * With a cell icon, the value is placed in a two-cell table with the icon image on the left
	 * and the value on the right; without one, the value passes through unchanged.
	 */
	private String addCellIcon(String value) {
		if (getCellIcon() != null) {
			StringBuffer iconBufferBuilder = new StringBuffer();

			iconBufferBuilder
					.append("<table style='width:100%;' cellspacing='0' cellpadding='0'><tr>");
			iconBufferBuilder.append("<td nowrap style='border-right:0; padding-left:0px; padding-right:0px; text-align:left;'><IMG src='");
			iconBufferBuilder.append(m_theme.getImagesPath());
			iconBufferBuilder.append(m_formatter.format(
					getCellIcon(), FormatTypes.ICON.getFormat()).m_strValue);
			iconBufferBuilder.append("'/></td>");
			iconBufferBuilder.append("<td nowrap style='text-align:right; border-right:0; padding-left:0px; padding-right:0px'>");
			iconBufferBuilder.append(value);
			iconBufferBuilder.append("</td></tr></table>");
			return iconBufferBuilder.toString();
		}
		return value;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.portal.uiObjects.tableRender.table.TableCellAPI#setHtml(java.lang.String)
	 */
	@Override
	public void setHtml(String html) {
		m_html = html;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.portal.uiObjects.tableRender.table.TableCellAPI#toHtml()
	 */
	@Override
	public String toHtml() {
		// Markup given to setHtml replaces the generated content entirely, tooltip div included.
		if (m_html != null) {
			return m_html;
		} else {
			return getHtmlWithTooltip(getCellContentHtml());
		}
	}

	protected String getHtmlWithTooltip(String value) {
		// Add the title
		StringBuilder tooltipHtml = new StringBuilder();
		tooltipHtml.append("<div title=\"");
		// Double quotes become single quotes so the text cannot end the double-quoted title
		// attribute early; with no tooltip attribute, the display value is used as the title.
		if (m_tooltip != null)
			tooltipHtml.append(m_tooltip.replaceAll("\"", "\'"));
		else
			tooltipHtml.append(getDisplayValue().replaceAll("\"", "'"));
		tooltipHtml.append("\">");
		tooltipHtml.append(value);
		tooltipHtml.append("</div> ");

		return tooltipHtml.toString();
	}

	/**
	 * Subclasses can override this to change the inner content while keeping the tooltip wrapper.
	 */
	protected String getCellContentHtml() {
		return getDisplayValue();
	}

	/* (non-Javadoc)
	 * @see com.sydalia.portal.uiObjects.tableRender.table.TableCellAPI#getCellIcon()
	 */
	@Override
	public String getCellIcon() {
		return m_cellIcon;
	}

	@Override
	public String getBGColorOddRow() {
		return getColor(m_bgColorOddRow);
	}

	@Override
	public String getBGColor() {
		return getColor(m_bgColor);
	}

	@Override
	public String getBackgroundColor() {
		return getColor(m_backgroundColor);
	}

	@Override
	public String getRawValue() {
		return m_value;
	}

	@Override
	public String getFontColor() {
		return getColor(m_fontColor);
	}

	// Maps the color codes "1" and "2" to fixed colors; other values are used as given
	private String getColor(String color) {
		// Null means the attribute was absent, and RowBuffer then skips that style entry.
		if (color == null) {
			return null;
		}
		if (color.equals("1")) {
			return "#C20000";
		} else if (color.equals("2")) {
			return "#FFFF33";
		} else {
			return color;
		}
	}
}
