/*
 * Appends the instance list, built as XML for the requesting user, to the response.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.infra.downtime.DTInstances;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class DTRequestGetInstances extends DTRequest
{
	public void doWork() throws PssInternalException
	{
		Element instances = new DTInstances().toXML(m_userId);
		m_output.addContent(instances);
	}
}
