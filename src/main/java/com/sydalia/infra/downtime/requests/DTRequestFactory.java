/*
 * Turns a request type string into a fresh DTRequest and hands it the shared input and output
 * elements plus the caller's user id.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class DTRequestFactory
{
	private Element	m_input;
	private Element	m_output;

	public DTRequestFactory(Element input, Element output)
	{
		m_input = input;
		m_output = output;
	}

	/**
	 * Every call builds a new request object, so nothing is shared between requests except the two
	 * elements.
	 */
	public DTRequest getRequest(String type, String userId) throws PssInternalException
	{
		DTRequest request = getRequestInstance(type);
		request.setData(m_input, m_output, userId);
		return request;
	}

	private DTRequest getRequestInstance(String type) throws PssInternalException
	{
		DTRequest request;
		// Matching is exact and case-sensitive, so "Delete-Rule" fails; an unrecognised type
		// throws an InfraException naming it. type must not be null, which DTRequestHandler
		// guarantees.
		if (type.equals("get-all-instances"))
			request = new DTRequestGetInstances();
		else if (type.equals("get-rules-list"))
			request = new DTRequestGetRules();
		else if (type.equals("get-calendar"))
			request = new DTRequestGetCalendar();
		else if (type.equals("add-new-rule"))
			request = new DTRequestAddNewRule();
		else if (type.equals("delete-rule"))
			request = new DTRequestDeleteRule();
		else if (type.equals("update-rule"))
			request = new DTRequestUpdateRule();
		else
			throw new InfraException(null, "unknown request type(" + type + ")");
		return request;
	}
}
