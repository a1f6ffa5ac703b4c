/*
 * Alternative result handling for ScriptCollection. createStdout keeps the parsed root element,
 * which getReturnedXml exposes. loopOnScriptResults then produces one "XML" result with action
 * items disallowed, instead of one result per line.
 */
package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.resource.ScriptInputStreamFilter;
import com.sydalia.shared.util.xml.XmlBuilderTraced;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

// reads the script output as an XML document instead of the standard line based stdout
public class ScriptAutoDiscovery extends ScriptCollection
{
	private Element m_result;

	public ScriptAutoDiscovery(SetupProcess process, String serviceId, ScriptInput input) throws PssInternalException
	{
		// Routes by the "/main" alias. runOnBa is false, so the alias is kept for routing.
		super(process, serviceId, input, "/main", false);
	}
	
	public ScriptAutoDiscovery(SetupProcess process, String serviceId, ScriptInput input, DbServer dbServer) throws PssInternalException
	{
		super(process, serviceId, input, dbServer);
	}

	protected void createStdout(ClientData clientData) throws PssInternalException
	{
		m_result = new XmlBuilderTraced(clientData.getReturnedInputStream()).getRoot();
	}

	protected void loopOnScriptResults() throws PssInternalException
	{
		ScriptResult result = getFactoryResult().produce("XML", false);
		result.setScript(this);
		result.setSetupProcess(getSetupProcess());

		result.analyzeResult();

		if (result.saveResult())
		{
			getScriptResults().addLast(result);
		}
	}

	public Element getReturnedXml()
	{
		return m_result;
	}

	/**
	 * No line stream is created, so there is no stdout filter. getAllOutputData below prints the
	 * XML instead, which handleResult uses for its logs.
	 */
	@Override
    public ScriptInputStreamFilter getStdout()
    {
        return null;
    }

    protected String getAllOutputData()
	{
		return new XmlPrinter(m_result).toString();
	}

}
