/*
 * Base for registry requests that carry a branch element next to their path; setProxyId adjusts
 * the path with fixPath as if the branch name were its last segment.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public abstract class RegistryBranchType extends RegistryRequest
{
	public Element branchData = null;
	
	public RegistryBranchType(String _requestID, String _path, Element _branchData)
	{
		m_path = _path;
		m_requestId = _requestID;
		branchData = _branchData;
	}	
	
	@Override
    public void setProxyId(String proxyId) throws PssInternalException 
	{
        super.setProxyId(proxyId);
        
        // appends the branch name so fixPath handles the full path, then strips it again
        
        String path = getPath();
        // Example: with path a/b and branch c, fixPath works on a/b/c. lastIndexOf("/c") then cuts
        // the adjusted path back to the part before the last /c.
        path += "/" + branchData.getName();
        setPath(path);
        
        fixPath();
        
        path = getPath();
        path = path.substring(0, path.lastIndexOf("/" +branchData.getName()));
        setPath(path);
    }
	
	public Element getBranchData() 
	{
		return branchData;
	}
}
