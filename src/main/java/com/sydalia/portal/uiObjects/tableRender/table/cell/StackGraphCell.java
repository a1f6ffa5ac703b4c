/*
 * Draws a horizontal stacked bar inside a cell. Each child element of the cell is one segment with
 * a value and a bar colour, and segment widths are scaled so that the cell's maxValue fills the
 * column width taken from the ColumnDef.
 */
package com.sydalia.portal.uiObjects.tableRender.table.cell;

import com.sydalia.portal.shared.format.Formatter;
import com.sydalia.portal.shared.general.Theme;
import com.sydalia.portal.uiObjects.tableRender.table.ColumnDef;
import com.sydalia.portal.uiObjects.tableRender.table.TableCell;

import java.util.List;

import org.jdom.Element;

public class StackGraphCell extends TableCell
{
	private Element				m_cellElement;
	private ColumnDef			m_column;
	
	public StackGraphCell(Element cellElement, String tableId, String formatType,
			Formatter formatter, ColumnDef columnsDefinition, Theme theme)
	{
		super(cellElement, tableId, formatType, formatter, theme, null);
		
		m_cellElement = cellElement;
		m_column = columnsDefinition;
	}

	@Override
	protected String getCellContentHtml()
	{
		// The cell element must carry a numeric maxValue attribute, and a missing one throws here.
		// A value of zero yields an empty cell, which also keeps the scale below from dividing by
		// zero.
		double maxValue = Double.parseDouble(m_cellElement.getAttributeValue("maxValue").toString());
		
		if (maxValue == 0)
			return "";
		
		StringBuilder stackGraphHtml = new StringBuilder();
		
		stackGraphHtml.append("<table height=16px title='");
		stackGraphHtml.append(Formatter.escapeHtml(String.valueOf(m_cellElement.getAttributeValue("tooltip"))));
		stackGraphHtml.append("' cellspacing='0' cellpadding='0'>");
		stackGraphHtml.append("<tr><td height=4></td></tr><tr>");
		
		//BE ALERT!!!@#!@#!@#!@#!@#!@
		//the code below assumes that the widths of column cannot be changed
		//in the future this may change so make sure to check this!!
		int columnWidth = Integer.parseInt(m_column.getWidth());
		
		// Pixels per unit: a 200 px column with maxValue 50 gives 4, so a value of 12.5 becomes a
		// 50 px segment.
		double pixelValue = columnWidth / maxValue;

		@SuppressWarnings("unchecked")
		List<Element> stackValues = (List<Element>)m_cellElement.getChildren();
		for (int i = 0; i < stackValues.size(); i++)
		{
			Double dbl = Double.parseDouble((stackValues.get(i)).getAttributeValue("value")) * pixelValue;
			// Segments narrower than one pixel, such as a value of 0.2 at 4 px per unit, are left
			// out.
			if (dbl < 1) continue;
			stackGraphHtml.append("<td style='border-right:0px; padding:0px; margin:0px; background-color:");
			stackGraphHtml.append(Formatter.escapeHtml(String.valueOf(stackValues.get(i).getAttributeValue("barColor"))));
			stackGraphHtml.append("' width =");
			stackGraphHtml.append(Math.round(dbl));
			stackGraphHtml.append("px></td>");
		}
		
		stackGraphHtml.append("</tr></table>");
		
		return stackGraphHtml.toString();
	}
}
