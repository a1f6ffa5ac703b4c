/*
 * Overrides the version handling of WebServerType so the four capability flags are fixed at init
 * and answered without reading setup parameters.
 */
package com.sydalia.web.setup.components.configuration;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.PssInternalException;

/**
 * SAP web server: capabilities are read from the versions-list element itself
 * instead of from per-version entries.
 */

public class WebServerTypeSap extends WebServerType
{
	private boolean m_isServer;
	private boolean m_isStaticInst;
	private boolean m_isDynamicInst;
	private boolean m_isExtended;
	
	@Override
	protected void handleVersionsListData(Conf versionsConf)
	{
		// Replaces the default version parsing, so ver children are never read, the inherited
		// version list stays empty, getWebServerVersion throws for any name and
		// isApplicationTypeRelevant returns false.
		m_isServer = Boolean.parseBoolean(versionsConf.getAttributeValue("server"));
		m_isStaticInst = Boolean.parseBoolean(versionsConf.getAttributeValue("static-inst"));
		m_isDynamicInst = Boolean.parseBoolean(versionsConf.getAttributeValue("dynamic-inst"));
		m_isExtended = Boolean.parseBoolean(versionsConf.getAttributeValue("extended"));
	}
	    
	/**
	 * The parameters are ignored; the flag read from versions-list is returned as is.
	 */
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
	public boolean isServerSideEnabled(SetupParameters parameters) throws PssInternalException
	{
		return m_isServer;
	}
	
	@Override
	public boolean isStaticInstEnabled(SetupParameters parameters) throws PssInternalException
	{
		return m_isStaticInst;
	}
}
