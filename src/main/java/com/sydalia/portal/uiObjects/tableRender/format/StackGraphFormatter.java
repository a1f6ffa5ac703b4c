/*
 * Builds a StackGraphCell for "stack-graph" columns; unlike the other formatters it also hands the
 * cell the column definition, so the cell gets the column's settings along with the field element,
 * table id, format type, Formatter and Theme.
 */
package com.sydalia.portal.uiObjects.tableRender.format;

import com.sydalia.portal.shared.format.Formatter;
import com.sydalia.portal.shared.general.Theme;
import com.sydalia.portal.uiObjects.tableRender.table.ColumnDef;
import com.sydalia.portal.uiObjects.tableRender.table.TableCellAPI;
import com.sydalia.portal.uiObjects.tableRender.table.cell.StackGraphCell;

import org.jdom.Element;

public class StackGraphFormatter extends FormatterAbstract implements FormatterAPI {
    protected String m_formatType;
    private ColumnDef m_column;

    public StackGraphFormatter(String p_formatType, Formatter p_formatter, ColumnDef p_column, Theme p_theme) {
        super(p_formatter, p_theme);
        m_formatType = p_formatType;
        m_column = p_column;
    }

    @Override
    public TableCellAPI format(Element p_origXml,String p_tableId) {
        return new StackGraphCell(p_origXml, p_tableId, m_formatType, m_formatter, m_column, m_theme);
    }
}
