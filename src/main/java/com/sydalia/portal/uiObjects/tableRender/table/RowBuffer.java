/*
 * Builds the HTML for one table row at a time. Each addCell or pushHTML call writes the next
 * column's cell using that column's ColumnDef. toString closes the row, appends any pending expand
 * row, returns the markup and resets for the next row. Every reset flips the row class between
 * OddRow and EvenRow, and that class decides whether odd-row background colors apply. The column
 * list is shared, and the constructor marks its last entry with a 'last' cell class.
 */
package com.sydalia.portal.uiObjects.tableRender.table;

import com.sydalia.portal.shared.format.Formatter;
import com.sydalia.portal.shared.general.Theme;

import java.util.List;

public class RowBuffer {
	
	private StringBuffer m_rowBufferBuilder;
	private StringBuilder m_rowExpandBuffer;
	
	private List<ColumnDef> m_columnsDefinition;
	/**
	 * Index of the next column to fill; cells must be pushed in column order, and pushing more
	 * cells than there are columns throws IndexOutOfBoundsException.
	 */
	private int intPushIndex = 0;
	/**
	 * Starts as EvenRow so that the first reset, run in the constructor, makes the first row
	 * OddRow.
	 */
	private String strClass = "EvenRow";

	public RowBuffer(List<ColumnDef> alColDefs){
		//mark last column as the last one
		ColumnDef cdLast = alColDefs.get(alColDefs.size()-1);
		cdLast.m_cellClass = " class='last'";
		m_columnsDefinition = alColDefs;
		reset();
	}
	
	/**
	 * Clear buffer to push new row
	 */
	public void reset(){
		m_rowBufferBuilder = new StringBuffer();
		//startBuffer
		strClass     	 = isOddRow() ? "EvenRow" : "OddRow";
		m_rowBufferBuilder.append("\r\n<tr class='" + strClass + "'>");
		intPushIndex = 0;
	}

	protected boolean isOddRow(){
		// Reference comparison works here because strClass is only ever assigned this class's
		// string literals, which the language interns.
		return strClass == "OddRow";
	}
	
	/**
	 * Opens the td and its inner div but leaves the div's style attribute open, so the caller can
	 * add colors before _pushEnd closes it. The column uses its odd-row background only on odd
	 * rows where one is set, and its plain color otherwise.
	 */
	private void _pushStart(ColumnDef columnDefinition){
		m_rowBufferBuilder.append("<td align=");
		m_rowBufferBuilder.append(columnDefinition.getAlign());
		m_rowBufferBuilder.append(columnDefinition.getCellClass());
		m_rowBufferBuilder.append(" noWrap='true' ");
		
		if(columnDefinition.getBgColor() != null) {
			m_rowBufferBuilder.append(" style='background-color:");
			if (isOddRow() && columnDefinition.getBgColorOddRow() != null) {
				m_rowBufferBuilder.append(escapeAttribute(columnDefinition.getBgColorOddRow()));
			} else {
				m_rowBufferBuilder.append(escapeAttribute(columnDefinition.getBgColor()));				
			}
			m_rowBufferBuilder.append("'");
		}
		m_rowBufferBuilder.append(" >");
		
		m_rowBufferBuilder.append("<div style='overflow: hidden; width:" + columnDefinition.getWidth() + "px;");
	}
	
	private static String escapeAttribute(String value){
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	private void _pushBackgroundColor(){
		m_rowBufferBuilder.append("background-color:");
	}
	
	private void _pushFontColor(){
		m_rowBufferBuilder.append("; color:");
	}
	
	private void _pushEnd(){
		// Ends the style attribute and the div start tag opened in _pushStart.
		m_rowBufferBuilder.append(";'>");
	}
	
	//Push a TableCell on the correct cell index. Push cell will end with </TD> tag.
	public void addCell(TableCellAPI cell, Formatter formatter, Theme theme){
		ColumnDef columnDefinition = m_columnsDefinition.get(intPushIndex++);
		
		_pushStart(columnDefinition);
		 
		// Cell colors go into the inner div's style, separate from the column color written on the
		// td.
		if (cell.getBGColor() != null){
			_pushBackgroundColor();
			if (isOddRow() && cell.getBGColorOddRow() != null) {
				m_rowBufferBuilder.append(escapeAttribute(cell.getBGColorOddRow()));
			} else {
				m_rowBufferBuilder.append(escapeAttribute(cell.getBGColor()));				
			}
		}
		
		if (cell.getFontColor() != null){
			_pushFontColor();
			m_rowBufferBuilder.append(escapeAttribute(cell.getFontColor()));
		}
		
		_pushEnd();
		m_rowBufferBuilder.append(cell.toHtml());
		m_rowBufferBuilder.append("</div></td>\r\n");
	 }
	
	//Push a String on the correct cell index. Push cell will end with </TD> tag.
	public void pushHTML(String strData){
		// Works like addCell but writes the given markup as is, with no cell colors.
		ColumnDef cdCurrent = m_columnsDefinition.get(intPushIndex++);
		
		_pushStart(cdCurrent);
		_pushEnd();
		m_rowBufferBuilder.append(strData);
		m_rowBufferBuilder.append("</div></td>\r\n");
	}
	
	/**
	 * Only the latest expand row is kept. It is written as a hidden row after this row's closing
	 * tag and spans up to 100 columns through colspan.
	 */
	public void addExpand(String expandHtml){
		StringBuilder expand = new StringBuilder();
		expand.append("<tr style=\"display:none;\"><td colspan=\"100\" ><div>");
		expand.append(expandHtml);
		expand.append("</div></td></tr>");
		m_rowExpandBuffer = expand;
	}
	
	//Returns the HTML string representing the buffered row and resets the buffer.
	@Override
	public String toString(){
		m_rowBufferBuilder.append("</tr>");
		
		// Clearing the expand buffer keeps it from repeating under the next row.
		if(m_rowExpandBuffer !=  null && m_rowExpandBuffer.length() > 0) {
			m_rowBufferBuilder.append(m_rowExpandBuffer);
			m_rowExpandBuffer = null;
		}
		
		String strRow = m_rowBufferBuilder.toString();
		reset();
		return strRow;
	}
}
