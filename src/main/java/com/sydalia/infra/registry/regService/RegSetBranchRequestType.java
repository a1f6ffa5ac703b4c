/*
 * A set-branch request carrying an XML branch to store under the path. execute passes this request
 * to RegistrySetBranch and fails with an InfraException on a null result. prepareResponse wraps
 * the detached result in <set-branch id="..."> and appends it to the response. Path fixing on a
 * proxy change comes from RegistryBranchType.
 */
package com.sydalia.infra.registry.regService;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;
import org.jdom.IllegalAddException;

/**
 *      The RegSetBranchRequestType object is an extension of RegistryBranchType
 *      @see RegistryBranchType
 */
public class RegSetBranchRequestType extends RegistryBranchType
{
	public RegSetBranchRequestType(String _requestID, String _path, Element _branchData)
	{
		super(_requestID, _path, _branchData);
	}

	public Element getBranchData()
	{
		return branchData;
	}

	public void prepareResponse(Element resultBeforePrepare, Element responseElement) throws PssInternalException
	{
		Element setResponseElement = new Element("set-branch");
		try
		{
		    setResponseElement.setAttribute("id", m_requestID);
		    // Unlike the set and delete types, the result code is neither read nor logged; the
		    // result is passed through unchanged.
		    setResponseElement.addContent(resultBeforePrepare.detach());
		}
		catch (IllegalAddException e)
		{
			throw new InfraException(null, "Can't add Illegal element to another element !! ");
		}
		responseElement.addContent(setResponseElement);
	}

	public Element execute() throws PssInternalException
	{
		Element res = null;
		RegistrySetBranch registrySetBranch = new RegistrySetBranch(this);
		res = registrySetBranch.execute();
		if (res == null)
		{
			throw new InfraException(null, "Registry data not found !!");
		}
		return res;
	}
}
