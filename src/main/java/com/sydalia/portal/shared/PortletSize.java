package com.sydalia.portal.shared;

/**
 * The width and height, in pixels, that a portlet was given for one render.
 */
public class PortletSize
{
	public final int m_intWidth;
	public final int m_intHeight;

	public PortletSize(int intWidth, int intHeight)
	{
		m_intWidth = intWidth;
		m_intHeight = intHeight;
	}
}
