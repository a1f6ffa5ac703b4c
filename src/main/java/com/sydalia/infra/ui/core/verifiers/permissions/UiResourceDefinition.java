/*
 * Holds a resource type and id, and reports whether the id is blank (checkByType) or the type is
 * blank (checkOnAny).
 */
package com.sydalia.infra.ui.core.verifiers.permissions;

public class UiResourceDefinition {
	
	private String m_resourceType;
	private String m_resourceId;
	
	public UiResourceDefinition(String resourceType, String resoureId){
		
		m_resourceType = resourceType;
		m_resourceId = resoureId;		
	}
	
	public boolean checkByType(){
		
		// Null, empty or whitespace-only ids count as blank, so an id of "  " returns true.
		if(m_resourceId==null || m_resourceId.trim().equals(""))
			return true;
		
		return false;
		
	}
	
	public boolean checkOnAny(){
		
		// Uses the same blank test on the type, so null or "" returns true.
		if(m_resourceType==null || m_resourceType.trim().equals(""))
			return true;
		
		return false;			
	}

	public String getResourceId() {
		return m_resourceId;
	}

	public String getResourceType() {
		return m_resourceType;
	}

}
