/*
 * Application with a single set of capabilities: the server, static-inst, dynamic-inst and
 * extended flags and the dialog id are read straight from the app-versions element. Every query
 * returns them without consulting setup parameters. It reports no versions, so both version lists
 * come back empty.
 */
package com.sydalia.web.setup.components.configuration;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class WebApplication extends Application
{
    private boolean     m_isServer;
    private boolean     m_isStaticInst;
    private boolean     m_isDynamicInst;
    private boolean     m_isExtended;
    private String      m_instrumentationDialogId;

	@Override
	protected void initAppVersionsData(Conf appVersionsConf)
	{
		// Runs from Application.init before the enabled flag is read; each flag is true only for
		// the text true in any case.
		m_isServer = Boolean.parseBoolean(appVersionsConf.getAttributeValue("server"));
        m_isStaticInst = Boolean.parseBoolean(appVersionsConf.getAttributeValue("static-inst"));
        m_isDynamicInst = Boolean.parseBoolean(appVersionsConf.getAttributeValue("dynamic-inst"));
        m_isExtended = Boolean.parseBoolean(appVersionsConf.getAttributeValue("extended"));
        m_instrumentationDialogId = appVersionsConf.getAttributeValue("inst-dialog-id");
	}
	
	@Override
	public List<ApplicationVersion> getApplicationVersions()
	{
		// A fresh empty list on each call, never null, so callers can iterate it without a check.
		return new LinkedList<ApplicationVersion>();
	}

	@Override
	public List<String> getApplicationVersionNames()
	{
		return new LinkedList<String>();
	}
    
	@Override
	public boolean isServerSideEnabled(SetupParameters parameters)
	{
		return m_isServer;
	}
	
	@Override
	public boolean isDynamicInstEnabled(SetupParameters parameters) throws PssInternalException
	{
		return m_isDynamicInst;
	}
	
	@Override
	public boolean isExtendedEnabled(SetupParameters parameters) throws PssInternalException
	{
		return m_isExtended;
	}
	
	@Override
	public boolean isStaticInstEnabled(SetupParameters parameters) throws PssInternalException
	{
		return m_isStaticInst;
	}
	
	@Override
	public String getInstrumentationDialogId(SetupParameters parameters) throws PssInternalException
	{
		return m_instrumentationDialogId;
	}
}
