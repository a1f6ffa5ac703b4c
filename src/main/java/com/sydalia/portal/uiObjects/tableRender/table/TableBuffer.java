/*
 * Assembles a scrolling table as two stacked parts: a fixed-height header table in one div and the
 * data rows table in a scrollable div below it. The constructor writes the headers from the
 * ColumnDef list and opens the rows table. addRow and addLegend then append markup in call order.
 * toString closes the rows table and prepends a script. The script keeps the header div's
 * horizontal scroll in step with the rows div, and on a sortable header click it puts the column
 * id into the sort form's input and submits the form.
 */
package com.sydalia.portal.uiObjects.tableRender.table;

import java.util.List;

public class TableBuffer {

  /**
   * Prefix of the per-table sort function name; with tableId "t1" the function is
   * SORT_CLICK_FUNCTION_t1 and the form id is form_SORT_CLICK_FUNCTION_t1.
   */
  public static final String SORT_CLICK_FUNCTION = "SORT_CLICK_FUNCTION_";

  /**
   * Pixel height reserved for the header div; the rows div gets the rest of the requested height.
   */
  private static final int HEADER_HEIGTH = 50;
  private StringBuffer     m_tablebufferBuilder;
  private String           m_tableId;

  /**
   * Initialize buffer, prepares the header table and the start of the rows table.
   */
  public TableBuffer(
    final List<ColumnDef> columnsDefinifion,
    final String tableId,
    final int width,
    final int height) {
    m_tablebufferBuilder = new StringBuffer(); //Table
    m_tableId = tableId;

    // Write header table start container
    m_tablebufferBuilder.append("<tr><td><DIV id='divDashTableHeaders' class='divDashTableHeaders' style='width:");
    m_tablebufferBuilder.append(width).append("px; height:").append(HEADER_HEIGTH).append("px; line-height:normal;'>");
    m_tablebufferBuilder.append("<table cellpadding=0 cellspacing=0 id=\"table_header_");

    m_tablebufferBuilder.append(tableId);
    m_tablebufferBuilder.append("\" class='BsdTable'>\r\n<tbody>\r\n");

    buildHeaders(columnsDefinifion);

    m_tablebufferBuilder.append("</tbody></table></DIV></td></tr>");

    // Write the table body
    m_tablebufferBuilder.append("<tr><td><DIV id='divDashTableRows' class='divDashTableRows' style='height:");
    // For example, height 400 gives a rows div 350px high. The onscroll handler name is the table
    // id plus _divContent_onScroll, matching the function emitted in toString.
    m_tablebufferBuilder.append(height - HEADER_HEIGTH).append("px; width:").append(width).
        append("px;' onscroll='");
    m_tablebufferBuilder.append(m_tableId).append("_divContent_onScroll(this)'>");

    m_tablebufferBuilder.append("<table cellpadding=0 cellspacing=0 id=\"table_");
    m_tablebufferBuilder.append(tableId);
    m_tablebufferBuilder.append("\" class='BsdTable'>\r\n<tbody>\r\n");

  }

  private void buildHeaders(final List<ColumnDef> columnsDefinition) {
    m_tablebufferBuilder.append("\t<tr>\r\n");
    for (final ColumnDef columnDefinition : columnsDefinition) {
      
      m_tablebufferBuilder.append("\t<th title='");
      // Append title
      m_tablebufferBuilder.append(columnDefinition.getToolTip());
      m_tablebufferBuilder.append("'");
      // A style attribute is written only when needed: for a header background, for a pointer
      // cursor on sortable columns, or for both.
      if((columnDefinition.getHeaderBgColor() != null) || (columnDefinition.isSortable())) {
        m_tablebufferBuilder.append(" style='");
        if(columnDefinition.getHeaderBgColor() != null) {
          m_tablebufferBuilder.append("background-color:");
          m_tablebufferBuilder.append(columnDefinition.getHeaderBgColor());
          m_tablebufferBuilder.append(";");
        }
        if (columnDefinition.isSortable()) {
          m_tablebufferBuilder.append("cursor:pointer");
        }
        m_tablebufferBuilder.append("'");

        if (columnDefinition.isSortable()) {
          // The sort column id goes in single quotes inside the double-quoted onclick attribute.
          m_tablebufferBuilder.append(" onclick=\"").append(SORT_CLICK_FUNCTION).append(m_tableId).
              append("('").append(columnDefinition.getSortColumnId()).append("')\"");
        }
      }

      // Append caption
      m_tablebufferBuilder.append(" >");
      // Caption and sort icon are both absolutely positioned spans of the column width, so the
      // right-aligned icon overlays the right end of the caption.
      m_tablebufferBuilder.append("<div style='width:");
      m_tablebufferBuilder.append(columnDefinition.getWidth());
      m_tablebufferBuilder.append("px;'>");
      m_tablebufferBuilder.append("<span style='position:absolute; margin-top:0px; width:");
      m_tablebufferBuilder.append(columnDefinition.getWidth());
      m_tablebufferBuilder.append("px'>");
      m_tablebufferBuilder.append(columnDefinition.getCaption());
      m_tablebufferBuilder.append("</span>");


      if (columnDefinition.isSorted()) {
        m_tablebufferBuilder.append("<span style='position:absolute; margin-top:0px; text-align:right; width:");
        m_tablebufferBuilder.append(columnDefinition.getWidth());
        m_tablebufferBuilder.append("px'>");

        m_tablebufferBuilder.append("&nbsp;");
        // Append sort img, only if sorted
        m_tablebufferBuilder.append(columnDefinition.getSortImgHtml());
        m_tablebufferBuilder.append("</span>");
      }
      m_tablebufferBuilder.append("</div>");
      m_tablebufferBuilder.append("</th>\r\n");

    }
    m_tablebufferBuilder.append("</tr>\r\n");
  }

  /**
   * Add a row to this table.
   */
  public void addRow(final RowBuffer rbSrc) {
    // RowBuffer.toString resets that buffer, so the same RowBuffer can be filled again for the
    // next row.
    m_tablebufferBuilder.append(rbSrc.toString());
  }

  public void addLegend(IconsLegend iconsLegend) {
    // The legend markup is written inside the rows table body, after the rows added so far.
    this.m_tablebufferBuilder.append(iconsLegend.toString());
  }

  @Override
  public String toString() {
    // Closes the rows table; call this once, after all rows, because each call appends these
    // closing tags again.
    m_tablebufferBuilder.append("\r\n</tbody>\r\n</table></DIV></td></tr>");

   StringBuilder tableScrintbufferBuilder = new StringBuilder();
   
   tableScrintbufferBuilder.append("<SCRIPT>");

   // Sync method for headers and content sync while scrolling
   tableScrintbufferBuilder.append("function ");
   tableScrintbufferBuilder.append(m_tableId);
   tableScrintbufferBuilder.append("_divContent_onScroll(divContent)");
   tableScrintbufferBuilder.append("{");
   // Walks up from the rows div to the enclosing container and takes the first child of the first
   // cell of its first row, which is the header div written by the constructor.
   tableScrintbufferBuilder.append("var divHeaders = divContent.parentNode.parentNode.parentNode.rows[0].cells[0].firstChild; ");
   tableScrintbufferBuilder.append("divHeaders.scrollLeft = divContent.scrollLeft; ");
   tableScrintbufferBuilder.append("}");

   // Sort method
   tableScrintbufferBuilder.append(" function ");
   tableScrintbufferBuilder.append(SORT_CLICK_FUNCTION);
   tableScrintbufferBuilder.append(m_tableId);
   tableScrintbufferBuilder.append("(columnSortId)");
   tableScrintbufferBuilder.append("{ ");
   // Looks up the form by the id from getSortFormId; that form needs an input named by
   // ColumnDef.SORT_FORM_INPUT.
   tableScrintbufferBuilder.append("var sortForm = document.getElementById('").append(getSortFormId()).append("'); ");
   tableScrintbufferBuilder.append("sortForm.").append(ColumnDef.SORT_FORM_INPUT).append(".value = columnSortId; ");
   tableScrintbufferBuilder.append("sortForm.submit(); ");
   tableScrintbufferBuilder.append("} ");
   tableScrintbufferBuilder.append("</SCRIPT> ");
   // The script comes before the table markup, so the handlers are defined by the time the table
   // appears.
   return tableScrintbufferBuilder.toString() + m_tablebufferBuilder.toString();
  }

  public String getSortFormId(){
    return "form_" + SORT_CLICK_FUNCTION + m_tableId;
  }
}
