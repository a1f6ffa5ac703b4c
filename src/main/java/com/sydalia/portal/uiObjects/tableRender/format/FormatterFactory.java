/*
 * Picks a cell formatter for a column's format type and builds a new instance on every call, and
 * Table calls it once per cell. Each formatter gets the value Formatter and Theme; only the
 * stack-graph one also gets the column definition, and only the legacy one gets the row element.
 */
package com.sydalia.portal.uiObjects.tableRender.format;

import com.sydalia.portal.exceptions.ValidationException;
import com.sydalia.portal.shared.format.Formatter;
import com.sydalia.portal.shared.general.Theme;
import com.sydalia.portal.uiObjects.tableRender.table.ColumnDef;

import org.jdom.Element;

public class FormatterFactory {

	  
	public static FormatterAPI getFormatter(String p_formatType, Formatter p_formatter, ColumnDef p_column, 
			Theme p_theme, Element p_row) throws ValidationException {
		return createFormatter(p_formatType, p_formatter, p_column, p_theme, p_row);	
	}

	private static FormatterAPI createFormatter(String p_formatType, Formatter p_formatter, ColumnDef p_column, 
			Theme p_theme, Element p_row) throws ValidationException {
		FormatterAPI formatter= null;

		// Matching is exact and case-sensitive, and any other value, including null, falls through
		// to LegacyFormatter.
		if (Constants.FormatTypes.LINK_FORMAT.equals(p_formatType)) {
			formatter = new LinkFormatter(p_formatType, p_formatter, p_theme);
		} else if (Constants.FormatTypes.LINK_I3_LAUNCH_FORMAT.equals(p_formatType)) {
		    formatter = new LinkI3LaunchFormatter(p_formatType, p_formatter, p_theme);
		} else if (Constants.FormatTypes.STUCK_GRAPH.equals(p_formatType)) {
		    formatter = new StackGraphFormatter(p_formatType, p_formatter, p_column, p_theme);
		} else {
			formatter = new LegacyFormatter(p_formatType, p_formatter, p_theme, p_row);
		}
		return formatter;
	}
}
