/*
 * Cell contract that RowBuffer uses: display and raw values, replaceable HTML output, colors and
 * an optional cell icon.
 */
package com.sydalia.portal.uiObjects.tableRender.table;

public interface TableCellAPI {

	public String getDisplayValue();

	public void setHtml(String html);

	public String toHtml();

	public String getFontColor();

	public String getBackgroundColor();

	public String getBGColorOddRow();

	public String getBGColor();

	public String getRawValue();

	public String getCellIcon();

}
