/*
 * Plain holder that pairs an icon key with its HTML image markup and legend description text.
 */
package com.sydalia.portal.uiObjects.tableRender.table;

public class Icon{
	public String m_strHTMLImage;
	public String m_strLegendDescription;
	public String m_strKey;

	public Icon(String strKey, String strHTMLImage, String strLegendDescription){
		m_strKey = strKey;
		m_strHTMLImage = strHTMLImage;
		m_strLegendDescription = strLegendDescription;
	}
}
