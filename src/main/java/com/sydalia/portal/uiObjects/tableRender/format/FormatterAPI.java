/*
 * Contract for turning one field's XML element into a table cell for the table with the given id.
 */
package com.sydalia.portal.uiObjects.tableRender.format;

import com.sydalia.portal.uiObjects.tableRender.table.TableCellAPI;

import org.jdom.Element;

public interface FormatterAPI {
	public TableCellAPI format(Element valueElement, String p_tableId) ;


}
