/*
 * Unpacks the renderer parameter map into typed protected fields that subclasses such as Table
 * read: size, resources, value Formatter, row and field XML lists, and theme colors.
 */
package com.sydalia.portal.uiObjects.tableRender.renderers;

import com.sydalia.portal.shared.Resource;
import com.sydalia.portal.shared.format.Formatter;
import com.sydalia.portal.shared.general.Theme;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;

public abstract class BaseRenderer
{

		public BaseRenderer(HashMap p_hmParams)
	{
		_hmParams = p_hmParams;

		// _objectWidth and _objectHeight must be present and numeric as text, or this throws a
		// NullPointerException or NumberFormatException; the initial 500 values are overwritten
		// here.
		_intWidth = Integer.parseInt(p_hmParams.get("_objectWidth").toString());
        // Six is taken off the stated width, for example 500 becomes 494.
        _intWidth = _intWidth-6;
        _intHeight = Integer.parseInt(p_hmParams.get("_objectHeight").toString());

		m_resWebApp = (Resource)p_hmParams.get("_resWebApp");
		m_formatter = (Formatter)p_hmParams.get("_formatter");
		m_rowElements = (List<Element>)p_hmParams.get("_lxeRows");
		m_columnsElements = (List<Element>)p_hmParams.get("_lxeFields");
		// Absent, null or non-Boolean values all count as false.
		_blnDataIsRawXml = Boolean.TRUE.equals(p_hmParams.get("_blnDataIsRawXml"));
		_strField0Name = (String)p_hmParams.get("_strField0Name");
		_strRow0Field0 = (String)p_hmParams.get("_strRow0Field0");

		_themeGeneral = (Theme)_hmParams.get("themeGeneral");
	
		// themeGeneral must be present, since its colors are read at once.
		_clrPortletBg = _themeGeneral.getPortletBg();
		_clrPortletFg = _themeGeneral.getPortletFg();

	}

	/**
	 * width of the rendered object
	 */
	protected int _intWidth = 500;

	/**
	 * height of the rendered object
	 */
	protected int _intHeight = 500;

	protected HashMap _hmParams;
	protected Resource m_resWebApp;
	protected Formatter m_formatter;
	protected Element _xeInit;
	protected List<Element> m_rowElements;
	protected List<Element> m_columnsElements;
	protected Color _clrPortletBg;
	protected Color _clrPortletFg;
	protected String _strPortletFg;

	protected String _strField0Name;
	protected String _strRow0Field0;
	protected boolean _blnDataIsRawXml = false;
	protected Theme _themeGeneral;
	


}
