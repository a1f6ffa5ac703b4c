/*
 * Builds the HTML for a data table inside a portlet. The constructor keeps the row and field
 * elements, resources, formatter and table id, and getHtmlTable packs them with a theme and
 * portlet sizes into a parameter map handed to Table. Explicit sizes are written into the portlet
 * preferences before the size step reads them back, so a caller's width and height win over stored
 * ones unless the window is maximized. The Table built here is kept, and the form id getters ask
 * it, so they must run after getHtmlTable. When Table reports an icon legend, the table and its
 * legend are stacked in an outer table.
 */
package com.sydalia.portal.uiObjects.tableRender.table;

import com.sydalia.portal.shared.PortletSize;
import com.sydalia.portal.shared.Resource;
import com.sydalia.portal.shared.format.Formatter;
import com.sydalia.portal.shared.general.Theme;
import com.sydalia.portal.uiObjects.tableRender.renderers.Table;

import java.util.HashMap;
import java.util.List;

import javax.portlet.PortletPreferences;
import javax.portlet.RenderRequest;
import javax.portlet.WindowState;

import org.jdom.Element;

public class TableRenderer
{
	protected Resource m_resource = null;
	protected Formatter m_formatter = null;
	protected List<Element> m_rows = null;
	protected List<Element> m_fields = null;
	protected String m_tableId = null;
	
	/**
	 * Set on each getHtmlTable call, and null before the first one.
	 */
	private Table m_renderer;
	 
	public TableRenderer(List<Element> rows, List<Element> fields,
			Resource resource, Formatter formatter, String tableId) {

		m_rows = rows;
		m_fields = fields;
		m_resource = resource;
		m_formatter = formatter;
		m_tableId = tableId;
	}
	
	/**
	 * Renders with no explicit size, so the dimensions come from the window state or the stored
	 * preferences.
	 */
	public String getHtmlTable(RenderRequest renderRequest, String align) throws Exception 
	{
		return getHtmlTable(renderRequest, align, null, null);
	}
	public String getHtmlTable(RenderRequest renderRequest, String align, Integer height, Integer width) throws Exception
	{
        PortletPreferences pf = renderRequest.getPreferences();
		try {
			HashMap<String, Object> hmParams = new HashMap<String, Object>();
			Theme themeGeneral = new Theme(renderRequest);
			hmParams.put("themeGeneral", themeGeneral);
			hmParams.put("strData", m_rows);
			hmParams.put("_lxeFields", m_fields);
			hmParams.put("_lxeRows", m_rows);
			if (width != null) {
				hmParams.put("_objectWidth", width);
				hmParams.put("_portletWidth", width);
				pf.setValue("_objectWidth", width.toString());
				pf.setValue("_portletWidth", width.toString());
			}
			if (height != null) {
				hmParams.put("_objectHeight", height);
				hmParams.put("_portletHeight", height);
				pf.setValue("_objectHeight", height.toString());
				pf.setValue("_portletHeight", height.toString());
			}
			if (height != null || width != null) {
				try {
					pf.store();
				}
				catch (IllegalStateException ise) {
					// preferences cannot be stored during the render phase;
					// the values set above are still used for this request
				}
			}
			// Runs after the explicit sizes were put and replaces all four size entries in the
			// map: the object sizes become strings and the portlet sizes become Integers.
			_setPortletAndObjectSize(hmParams, renderRequest, themeGeneral, pf);
			hmParams.put("_resWebApp", m_resource);
			hmParams.put("_formatter", m_formatter);
			m_renderer = new Table(hmParams, m_tableId);
			String strHTML = "<table id='divBSDScroll' class='BSDDivScroll' align=" + align + " "
					+ " CELLSPACING=0 CELLPADDING=0 >"
					+ m_renderer.toString()
					+ "</table>";
			StringBuffer sb = new StringBuffer();
			String iconsLegend = m_renderer.getIconsLegend();
			if (iconsLegend != "")
			{
				sb.append("<TABLE cellPadding=0 cellSpacing=0>");
				sb.append("<TR><TD>");
				sb.append(strHTML);
				sb.append("</TD></TR>");
				sb.append("<TR><TD height=16px noWrap>&nbsp;</TD></TR>");
				sb.append("<TR><TD>");
				sb.append(iconsLegend);
				sb.append("</TD></TR>");
				sb.append("</TABLE>");
			}
			else
			{
				sb.append(strHTML);
			}
			return sb.toString();
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * These three delegate to the Table built by getHtmlTable and fail with a NullPointerException
	 * if called before it.
	 */
	public String getDrillFormId() {return m_renderer.getDrillFormId();}
	public String getSortFormId() {return m_renderer.getSortFormId();}
	public String getTableId() {return m_tableId;}
	public String getDrillI3FormId() {return m_renderer.getDrillI3FormId();}

	
	protected PortletSize _setPortletAndObjectSize(HashMap<String, Object> hmParams, 
			RenderRequest renderRequest, 
			Theme themeGeneral,
			PortletPreferences pf)
	{
		int intPortletWidth;
		int intPortletHeight;
		
		// Maximized windows ignore preferences: the width is round(1024 * 0.9) = 922 and the
		// height (int)(922 * 0.65) = 599, and the object gets 10 pixels less of each, 912 by 589.
		if (renderRequest.getWindowState() == WindowState.MAXIMIZED) 
		{	
			intPortletWidth = (int) Math.round(1024 * 0.9);
			intPortletHeight = (int) (intPortletWidth * 0.65);
			hmParams.put("_objectWidth", new Integer(intPortletWidth - 10).toString());
			hmParams.put("_objectHeight", new Integer(intPortletHeight - 10).toString());
		}
		else 
		{
			// Falls back to 550 for a missing preference, while a non-numeric stored value makes
			// parseInt throw NumberFormatException.
			String strPWidth = pf.getValue("_portletWidth", "550");
			String strPHeight = pf.getValue("_portletHeight", "550");
			intPortletWidth = Integer.parseInt(strPWidth);
			intPortletHeight = Integer.parseInt(strPHeight);
			hmParams.put("_objectWidth", strPWidth);
			hmParams.put("_objectHeight", strPHeight);
		}
		hmParams.put("_portletWidth", new Integer(intPortletWidth));
		hmParams.put("_portletHeight", new Integer(intPortletHeight));
		return new PortletSize(intPortletWidth, intPortletHeight);
	}
}
