/*
 * Base for requests that carry an XML branch to place under a path. setProxyId appends the branch
 * root's name to the path, runs fixPath on that full path, then strips the trailing "/name" again.
 * The stored path thus gets the same fixing as a path naming the element itself.
 */
package com.sydalia.infra.registry.regService;

import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/** 
 * @see RegistryRequest 
 */
public abstract class RegistryBranchType extends RegistryRequest
{
	public Element branchData = null;

	public RegistryBranchType(String _requestID, String _path, Element _branchData)
	{
		m_path = _path;
		m_requestID = _requestID;
		branchData = _branchData;
	}

	public void setProxyId(String proxyId) throws PssInternalException
	{
		super.setProxyId(proxyId);
		// Fix the path including the branch name, then strip the branch name again
		String path = getPath()+"/"+branchData.getName();
		setPath(path);
		
		fixPath();
		
		path = getPath();
		// Example: with path "a/b" and a branch rooted at <c>, fixPath sees "a/b/c", and cutting
		// at the last "/c" leaves the fixed parent path.
		path = path.substring(0, path.lastIndexOf("/"+branchData.getName()));
	    setPath(path);
	}

	public Element getBranchData()
	{
		return branchData;
	}
}
