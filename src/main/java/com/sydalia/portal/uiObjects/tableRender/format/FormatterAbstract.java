/*
 * Base for the cell formatters; it stores the shared value Formatter and Theme, which each
 * subclass passes on to the cell it builds.
 */
package com.sydalia.portal.uiObjects.tableRender.format;

import com.sydalia.portal.shared.format.Formatter;
import com.sydalia.portal.shared.general.Theme;

public abstract class FormatterAbstract implements FormatterAPI {

	protected Formatter m_formatter;
	protected Theme m_theme;
	
	public FormatterAbstract(Formatter p_formatter, Theme p_theme) {
		m_formatter = p_formatter;
		m_theme = p_theme;
	}
	

}
