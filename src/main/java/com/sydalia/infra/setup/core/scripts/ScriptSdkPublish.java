/*
 * Calls the superclass processing and, when isRunScriptRequired holds, takes all of its output and
 * turns it into publish actions. The output must contain the success marker followed by a line
 * break. The text after that line break is changed to Unix line endings, trimmed and loaded as
 * XML. Its root goes to PublishParser with the product code, the technology and the proxy of the
 * server.
 */
package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.core.PublishParser;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import org.jdom.Element;

/**
 * Runs a product's plug-in publish script for an SDK technology. The product answers "+SUCCESS"
 * followed by its publish list as XML; the list is then carried out (file transfers, messages)
 * for the technology and product.
 */
public class ScriptSdkPublish extends ScriptInstallation
{
	private static final String SUCCESS = "+SUCCESS";

	private TechnologyCode m_technologyCode;
	private ProductCode m_productCode;
	private DbServer m_server;

	public ScriptSdkPublish(SetupProcess process, String serviceId, ScriptInput input, TechnologyCode technologyCode,
			ProductCode productCode, DbServer dbServer) throws PssInternalException
	{
		super(process, serviceId, input, dbServer);
		m_technologyCode = technologyCode;
		m_productCode = productCode;
		m_server = dbServer;
	}

	@Override
	protected void doUnsafeProcess() throws PssInternalException
	{
		super.doUnsafeProcess();
		if (isRunScriptRequired())
		{
			publish(getAllOutputData());
		}
	}

	private void publish(String output) throws PssInternalException
	{
		// The marker is searched for anywhere in the output, so any text printed before it is
		// skipped.
		int success = output.indexOf(SUCCESS);
		if (success == -1)
		{
			throw new InfraException(null, "publish result not started with success:\n" + output);
		}
		int newLine = output.indexOf('\n', success);
		if (newLine == -1)
		{
			throw new InfraException(null, "missing publish list in result:\n" + output);
		}
		// Any text after the marker on its own line is dropped too; for example, "x\n+SUCCESS
		// ok\r\n<list/>\r\n" gives "<list/>".
		String publishList = output.substring(newLine + 1).replaceAll("\r\n", "\n").trim();
		Element publish = XmlBuilderTraced.loadString(publishList).getRoot();
		new PublishParser(publish, m_productCode.getCode(), m_technologyCode, m_server.getProxy()).parse();
	}
}
