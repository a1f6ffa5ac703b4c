package com.sydalia.portal.uiObjects.tableRender.table;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Gets one or more icons and is responsible for indicating what they mean.
 */
public class IconsLegend{
	private HashMap<String, Object> _hmIcons = new HashMap<String, Object>();

	public void addIcon(Icon icon){
		if (_hmIcons.get(icon.m_strHTMLImage) == null)
			_hmIcons.put(icon.m_strHTMLImage, icon);
	}
	
	@Override
	public String toString(){
		if (_hmIcons.size() == 0)
			return "";
			
		StringBuffer sb = new StringBuffer("<TABLE cellspacing=0 class='IconsLegendTable'>");
		Icon icon;
		String strIconKey;
		
		//Builds one line with all the legend images & text:
		sb.append("<TR>");
		Iterator itIcons = _hmIcons.keySet().iterator();
 		while(itIcons.hasNext()){
			strIconKey = itIcons.next().toString();
			icon = (Icon) _hmIcons.get(strIconKey);
			
			sb.append("<TD noWrap>");
			sb.append(icon.m_strHTMLImage);
			sb.append("</TD>");
			sb.append("<TD noWrap class=CellDescription>");
			sb.append(icon.m_strLegendDescription);
			sb.append("</TD>");
		}
		sb.append("</TR></TABLE>");
		return sb.toString();
	}
}
