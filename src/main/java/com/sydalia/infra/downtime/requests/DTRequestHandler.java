/*
 * Wraps one request element: the constructor checks its id and type attributes, and handle builds
 * a response carrying the same id, which the chosen request fills in.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class DTRequestHandler
{
	private String	m_userId;
	private String	id;
	private String	type;
	private Element	m_request;

	/**
	 * A missing attribute throws here and stops the whole batch, since DTRequestsHandler does not
	 * catch per request.
	 */
	public DTRequestHandler(Element main, String userId) throws PssInternalException
	{
		id = main.getAttributeValue("id");
		if (id == null)
			throw new InfraException(null, "id attribute missing");

		type = main.getAttributeValue("type");
		if (type == null)
			throw new InfraException(null, "type attribute missing");

		m_request = main;
		m_userId = userId;
	}

	public Element handle() throws PssInternalException
	{
		Element response = new Element("response");
		response.setAttribute("id", id);

		DTRequestFactory factory = new DTRequestFactory(m_request, response);
		DTRequest request = factory.getRequest(type, m_userId);
		request.doWork();
		return response;
	}
}
