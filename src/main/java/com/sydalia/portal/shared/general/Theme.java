package com.sydalia.portal.shared.general;

import java.awt.Color;

import javax.portlet.PortletPreferences;
import javax.portlet.RenderRequest;

/**
 * The look of one portlet, read from its preferences: the theme name, which gives the images
 * folder under the web application, and the portlet's background and foreground colors.
 */
public class Theme
{
	public static final String THEME_PREF = "_theme";
	public static final String PORTLET_BG_PREF = "_portletBg";
	public static final String PORTLET_FG_PREF = "_portletFg";

	private String m_strImagesPath;
	private Color m_clrPortletBg;
	private Color m_clrPortletFg;

	public Theme(RenderRequest renderRequest)
	{
		PortletPreferences pf = renderRequest.getPreferences();
		String strContextPath = renderRequest.getContextPath();
		m_strImagesPath = (strContextPath == null ? "" : strContextPath) + "/themes/"
				+ pf.getValue(THEME_PREF, "default") + "/images/";
		m_clrPortletBg = Color.decode(pf.getValue(PORTLET_BG_PREF, "#FFFFFF"));
		m_clrPortletFg = Color.decode(pf.getValue(PORTLET_FG_PREF, "#000000"));
	}

	/**
	 * @return the images folder of the theme, ending with '/'
	 */
	public String getImagesPath()
	{
		return m_strImagesPath;
	}

	public Color getPortletBg()
	{
		return m_clrPortletBg;
	}

	public Color getPortletFg()
	{
		return m_clrPortletFg;
	}
}
