/*
 * Builds an HTML table from XML rows, where field elements define the columns and rows supply the
 * values. The constructor turns field attributes into ColumnDef objects plus a parallel array of
 * field ids and sizes the TableBuffer. It then walks every row, gets a formatter per cell from
 * FormatterFactory, turns icon cells into image tags recorded in the legend, and adds each row
 * with its expand HTML. toString appends script functions named with the table id, which submit
 * the drill forms whose ids the getters return.
 */
package com.sydalia.portal.uiObjects.tableRender.renderers;

import com.sydalia.portal.exceptions.ValidationException;
import com.sydalia.portal.shared.Util;
import com.sydalia.portal.shared.format.FormatTypes;
import com.sydalia.portal.uiObjects.tableRender.format.FormatterAPI;
import com.sydalia.portal.uiObjects.tableRender.format.FormatterFactory;
import com.sydalia.portal.uiObjects.tableRender.table.ColumnDef;
import com.sydalia.portal.uiObjects.tableRender.table.Icon;
import com.sydalia.portal.uiObjects.tableRender.table.IconsLegend;
import com.sydalia.portal.uiObjects.tableRender.table.RowBuffer;
import com.sydalia.portal.uiObjects.tableRender.table.TableBuffer;
import com.sydalia.portal.uiObjects.tableRender.table.TableCellAPI;
import com.sydalia.portal.uiObjects.tableRender.table.TableRenderException;
import com.sydalia.portal.uiObjects.tableRender.table.cell.LinkCell;
import com.sydalia.portal.uiObjects.tableRender.table.cell.LinkI3LaunchCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Renders the raw data rows as an HTML table.
 */
public class Table extends BaseRenderer {

    protected TableBuffer m_tableBuffer;
    protected String[] m_columnsDefinition;
    protected IconsLegend iconsLegend;
    private StringBuffer _sbImage = new StringBuffer();

    private String m_tableId;

    /**
     * $1 is replaced with the field id and $2 with the row's text form, see getFieldMissingErr.
     */
    private static String _MSG_FIELD_DOESNOT_EXIT_IN_ROW = "Declared field '$1' does not exist in data row(row index - $2)";

    public Table(HashMap hmParams, String tableId) throws Exception {

        super(hmParams);
        m_tableId = tableId;
        // Start of every icon tag, completed per cell in buildRows.
        _sbImage.append("<img src='" + _themeGeneral.getImagesPath());
        iconsLegend = new IconsLegend();
        // Both size params must be Strings here, or the cast fails; the TableBuffer gets the full
        // width, not the reduced _intWidth.
        List<ColumnDef> alCType = buildTableBuffer(m_tableId, Integer.valueOf((String) hmParams.get("_objectWidth")),
                Integer.valueOf((String) hmParams.get("_objectHeight")));
        buildRows(alCType);
    }

    /**
     * Relies on createColDefs having run, since it reads m_columnsDefinition, whose entries line
     * up by index with columnsDefinition.
     */
    protected void buildRows(List<ColumnDef> columnsDefinition) throws ValidationException {

        // One RowBuffer is created before the loop; the same instance receives every row's cells
        // and is passed to addRow after each row.
        RowBuffer m_rowBuffer = new RowBuffer(columnsDefinition);

        for (Element row : m_rowElements) {
            for (int fieldIndex = 0; fieldIndex < m_columnsDefinition.length; fieldIndex++) {

                String column = m_columnsDefinition[fieldIndex];
                // A row that lacks any declared field stops the whole build with a
                // ValidationException; extra elements in the row are ignored.
                Element fieldElement = row.getChild(column);
                if (fieldElement == null) {
                    throw getFieldMissingErr(column, Util.getStringFromElement(row));
                }
                ColumnDef columnDefinition = columnsDefinition.get(fieldIndex);
                // A new formatter is made for each cell and is given the row element.
                FormatterAPI formatter = FormatterFactory.getFormatter(columnDefinition.getFormatType(), m_formatter,
                        columnDefinition, _themeGeneral, row);
                // get data from the xml and push it to the cell
                TableCellAPI cell = formatter.format(fieldElement, m_tableId);
                // Icon columns replace the cell's HTML with an image tag built from the raw value.
                if (columnDefinition.getFormatType().equals(FormatTypes.ICON.getFormat())) {
                    String strHTMLImg = "";
                    String rawValue = cell.getRawValue();
                    // For example, with images path img/ and an icon format result of ok.gif, the
                    // cell HTML becomes <img src='img/ok.gif'>.
                    strHTMLImg = _sbImage + m_formatter.format(rawValue, FormatTypes.ICON.getFormat()).m_strValue
                            + "'>";
                    cell.setHtml(strHTMLImg);
                    // Add the Html Image to the icons legend
                    String strIconDesc = m_resWebApp.get("iconLegendDescription." + rawValue);
                    Icon icon = new Icon(rawValue, cell.toHtml(), strIconDesc);
                    iconsLegend.addIcon(icon);
                }
                m_rowBuffer.addCell(cell, m_formatter, _themeGeneral);
            }
            // The expand HTML goes after the row's last cell.
            m_rowBuffer.addExpand(getExpandHtml(row));
            m_tableBuffer.addRow(m_rowBuffer);
        }
    }

    /**
     * @return The Expand Html to be displayed at the end of the row
     */
    private String getExpandHtml(Element row) {

        String expandAttribute = row.getAttributeValue("expand");
        if (expandAttribute != null) {
            // Bare function names in the attribute become javascript: calls to this table's own
            // functions from getDrillFunction; replaceAll reads the names as regular expressions.
            expandAttribute = expandAttribute.replaceAll(LinkI3LaunchCell.LINK_ONCLICK_FUNC, "javascript:"
                    + LinkI3LaunchCell.LINK_ONCLICK_FUNC + m_tableId);
            expandAttribute = expandAttribute.replaceAll(LinkCell.LINK_ONCLICK_FUNC, "javascript:"
                    + LinkCell.LINK_ONCLICK_FUNC + m_tableId);
            return expandAttribute;
        }
        return "";
    }

    private ValidationException getFieldMissingErr(String strField, String row) {

        // For field price the message reads "Declared field 'price' does not exist in data row(row
        // index - ...)", with the row's text in place of the index.
        String strMsg = _MSG_FIELD_DOESNOT_EXIT_IN_ROW.replace("$1", strField);
        strMsg = strMsg.replace("$2", row);
        return new ValidationException(strMsg);
    }

    private List<ColumnDef> buildTableBuffer(String tableId, int width, int height) throws TableRenderException {

        List<ColumnDef> columnsDefinition = createColDefs();

        m_tableBuffer = new TableBuffer(columnsDefinition, tableId, width, height);
        return columnsDefinition;
    }

    private ArrayList<ColumnDef> createColDefs() throws TableRenderException {

        ArrayList<ColumnDef> columnsDefinition = new ArrayList<ColumnDef>();

        int fieldNumber = 0;

        // Index i of this array holds the id of field i and matches index i of the returned list;
        // buildRows depends on that pairing.
        m_columnsDefinition = new String[m_columnsElements.size()];
        Iterator itrFields = m_columnsElements.iterator();

        while (itrFields.hasNext()) {
            Element elxField = (Element) itrFields.next();
            // format, caption and width must be present; the other attributes are null when
            // missing.
            String strFormat = getXmlAttribute("format", elxField, true);
            String strColCaption = getXmlAttribute("caption", elxField, true);
            String strColWidth = getXmlAttribute("width", elxField, true);
            String strColBGColor = getXmlAttribute("bgColor", elxField, false);
            String strColBGColorOddRow = getXmlAttribute("bgColorOddRow", elxField, false);
            String strSort = getXmlAttribute("sort", elxField, false);
            String strSortId = getXmlAttribute("sort-id", elxField, false);
            String strColHeaderBGColor = getXmlAttribute("headerBgColor", elxField, false);
            String strColToolTip = getXmlAttribute("tooltip", elxField, false);
            ColumnDef columnDefinition = new ColumnDef(m_formatter, _themeGeneral, m_resWebApp, strFormat, strColWidth,
                    strColCaption, strColHeaderBGColor, strColBGColor, strColBGColorOddRow, strColToolTip, strSort,
                    strSortId);
            columnsDefinition.add(columnDefinition);
            m_columnsDefinition[fieldNumber++] = elxField.getAttributeValue("id");
        }
        return columnsDefinition;
    }

    protected String getXmlAttribute(String attributeName, Element element, boolean mandatory)
            throws TableRenderException {
        String value = element.getAttributeValue(attributeName);

        // Only a missing attribute fails; an empty value passes.
        if ((value == null) && mandatory)
            throw new TableRenderException("Attribute '" + attributeName + "'"
                    + " is expected in the table columns definition");

        return value;
    }

    @Override
    public String toString() {
        // The script follows the table markup, so the drill functions are defined for the table's
        // links.
        return m_tableBuffer.toString() + getDrillFunction();
    }

    /**
     * Lists the icons gathered from icon cells while rows were built.
     */
    public String getIconsLegend() {

        return iconsLegend.toString();
    }

    /**
     * Creates the script functions, named after LinkCell.LINK_ONCLICK_FUNC and
     * LinkI3LaunchCell.LINK_ONCLICK_FUNC, that respond to a link click by
     * setting the drill context on the drill form and submitting it.
     */

    public String getDrillFunction() {

        StringBuilder drillFunction = new StringBuilder();
        drillFunction.append("<SCRIPT>");
        // Appending the table id gives each table its own function names, matching the ids from
        // getDrillFormId and getDrillI3FormId.
        drillFunction.append("function ").append(LinkCell.LINK_ONCLICK_FUNC).append(m_tableId)
                .append("(p_parameter){ ");
        // The form id is written as a bare script identifier, so the page needs a form reachable
        // by that name holding a drillContext field.
        drillFunction.append(getDrillFormId()).append(".drillContext.value=p_parameter; ");
        drillFunction.append(getDrillFormId()).append(".submit();");
        drillFunction.append("} ");

        drillFunction.append("function ").append(LinkI3LaunchCell.LINK_ONCLICK_FUNC).append(m_tableId)
                .append("(p_parameter){ ");
        drillFunction.append(getDrillI3FormId()).append(".drillI3Context.value=p_parameter; ");
        drillFunction.append("p_parameter = escape(p_parameter);");
        drillFunction.append(getDrillI3FormId()).append(".submit();");
        drillFunction.append("}");

        drillFunction.append("</SCRIPT>");

        return drillFunction.toString();
    }

    /**
     * @return id of the form which sends the drill down context when a link
     *         in the table is clicked
     */
    public String getDrillFormId() {

        return "form_" + LinkCell.LINK_ONCLICK_FUNC + m_tableId;

    }

    /**
     * @return id of the form which sends the I3 launch drill context when a
     *         link in the table is clicked
     */
    public String getDrillI3FormId() {

        // Built from LinkCell.LINK_ONCLICK_FUNC with an extra i3_ prefix, so it differs from
        // getDrillFormId only by that prefix.
        return "form_i3_" + LinkCell.LINK_ONCLICK_FUNC + m_tableId;

    }

    /**
     * @return id of the form responsible for sending sort requests
     */
    public String getSortFormId() {

        return m_tableBuffer.getSortFormId();
    }

}
