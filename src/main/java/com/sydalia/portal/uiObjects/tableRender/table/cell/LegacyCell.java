/*
 * Cell that only forwards to TableCell; the constructor takes the format type before the id,
 * passes them to TableCell in swapped order, and adds the row element.
 */
package com.sydalia.portal.uiObjects.tableRender.table.cell;

import com.sydalia.portal.shared.format.Formatter;
import com.sydalia.portal.shared.general.Theme;
import com.sydalia.portal.uiObjects.tableRender.table.TableCell;

import org.jdom.Element;

public class LegacyCell extends TableCell
{
	public LegacyCell(Element cellElement, String formatType, String id,
			Formatter formatter, Theme theme, Element m_row)
	{
		super(cellElement, id, formatType, formatter, theme, m_row);
	}

}
