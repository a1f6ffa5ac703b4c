/*
 * Base for downtime requests: setData stores the request XML, the response element to fill and the
 * user id, and must run before doWork.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public abstract class DTRequest
{
	protected Element	m_input;
	protected Element	m_output;
	protected String	m_userId;

	public void setData(Element input, Element output, String userId)
	{
		m_input = input;
		m_output = output;
		m_userId = userId;
	}

	public abstract void doWork() throws PssInternalException;
}
