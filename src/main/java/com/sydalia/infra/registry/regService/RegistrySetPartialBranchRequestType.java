/*
 * Request type for setting a partial registry branch. execute hands itself to a
 * RegistrySetPartialBranch and returns its result, and prepareResponse wraps that result in a
 * set-partial-branch element tagged with the request id.
 */
package com.sydalia.infra.registry.regService;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;
import org.jdom.IllegalAddException;

public class RegistrySetPartialBranchRequestType extends RegistryBranchType{

	
	public RegistrySetPartialBranchRequestType(String _requestID,String _path,Element _branchData) 
	{
		super(_requestID,_path,_branchData);
	}

	@Override
	public void prepareResponse(Element resultBeforePrepare,Element responseElement) throws PssInternalException{
		Element setResponseElement = new Element("set-partial-branch");
		try {
			setResponseElement.setAttribute("id",m_requestID);
			// detach lets the result join the new parent even if it is still attached elsewhere.
			setResponseElement.addContent(resultBeforePrepare.detach());
		} catch (IllegalAddException e) {
			throw new InfraException(null,"Can't add Illegal element to another element !! ");
		}
		responseElement.addContent(setResponseElement);
	}
	
	@Override
	public Element execute() throws PssInternalException{
		Element res=null;
		
		RegistrySetPartialBranch registrySetPartialBranch = new RegistrySetPartialBranch(this);
		res = registrySetPartialBranch.execute();
		// Operation errors come back as error elements, so only a null result is raised here.
		if(res == null){
			throw new InfraException(null,"Registry data not found !!");
		}
		return res;
	}

}
