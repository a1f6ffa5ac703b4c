/*
 * Builds a LinkI3LaunchCell for "linkI3Launch" columns from the field element, table id, format
 * type, Formatter and Theme; Table writes the matching script function,
 * LinkI3LaunchCell.LINK_ONCLICK_FUNC plus the table id, which submits the I3 drill form.
 */
package com.sydalia.portal.uiObjects.tableRender.format;

import com.sydalia.portal.shared.format.Formatter;
import com.sydalia.portal.shared.general.Theme;
import com.sydalia.portal.uiObjects.tableRender.table.TableCellAPI;
import com.sydalia.portal.uiObjects.tableRender.table.cell.LinkI3LaunchCell;

import org.jdom.Element;

public class LinkI3LaunchFormatter extends FormatterAbstract implements FormatterAPI{
    protected String m_formatType;

    public LinkI3LaunchFormatter(String p_formatType, Formatter p_formatter, Theme p_theme) {
        super(p_formatter, p_theme);
        m_formatType = p_formatType;
    }

    @Override
    public TableCellAPI format(Element p_origXml,String p_tableId) {
        return new LinkI3LaunchCell(p_origXml, p_tableId, m_formatType, m_formatter,m_theme );
    }
}
