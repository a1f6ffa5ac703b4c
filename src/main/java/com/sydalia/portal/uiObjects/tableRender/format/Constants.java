/*
 * Holds shared string constants for table cell formatting: format-type names that FormatterFactory
 * compares against a column's format to pick a formatter, hex color values, and style key names.
 */
package com.sydalia.portal.uiObjects.tableRender.format;

public class Constants {

	public static class FormatTypes
	{
	    public static final String STRING_FORMAT = "string";
	    public static final String LINK_FORMAT = "link";
	    public static final String LINK_I3_LAUNCH_FORMAT = "linkI3Launch";
	    /**
	     * FormatterFactory maps this "stack-graph" value to StackGraphFormatter.
	     */
	    public static final String STUCK_GRAPH = "stack-graph";
	}

	public static class Style{
		public static final String RED_COLOR = "#C20000";
		public static final String YELLOW_COLOR = "#FFFF33";
		public static final String BLACK_COLOR = "#000000";
		public static final String WHITE_COLOR = "#FFFFFF";
		
		public static final String BACKGROUND_COLOR = "backgroundColor";
		public static final String FONT_COLOR = "fontColor";
		public static final String BG_COLOR = "bgColor";
	    public static final String BG_COLOR_ODD_ROW = "bgColorOddRow";

	    public static final String CELL_ICON = "cellIcon";
		
	}
}
