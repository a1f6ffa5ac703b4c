/*
 * The base for per-product strategies that move a focal installation between servers. init stores
 * the database proxy, product code, old and new server names, setup parameters, user id and CD
 * path. Subclasses read these values through the protected getters when they implement move().
 * Every field stays null until init runs.
 */
package com.sydalia.infra.renamemove.core.focal;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

public abstract class MoveFocal
{
	private DbProxy m_dbProxy;
	private ProductCode m_productCode;
	private String m_oldServer;
	private String m_newServer;
	/**
	 * Holds the SetupParameters given to init, which subclasses read through getUserSettings.
	 */
	private SetupParameters m_userSettings;
	private String m_userId;
	private String m_cdPath;
	
	public abstract void move() throws PssInternalException;
	
	public void init(DbProxy proxy, ProductCode productCode, String oldServer, String newServer, SetupParameters setupParameters, String user, String cdPath) throws PssInternalException
	{
		m_dbProxy = proxy;
		m_productCode = productCode;
		m_oldServer = oldServer;
		m_newServer = newServer;
		m_userSettings = setupParameters;
		m_userId = user;
		m_cdPath = cdPath;
	}
	
	protected ProductCode getProductCode()
	{
		return m_productCode;
	}
	
	protected DbProxy getProxy()
	{
		return m_dbProxy;
	}
	
	protected String getCdPath()
	{
		return m_cdPath;
	}
	
	protected String getOldServer()
	{
		return m_oldServer;
	}

	protected String getNewServer()
	{
		return m_newServer;
	}

	protected SetupParameters getUserSettings()
	{
		return m_userSettings;
	}

	protected String getUserId()
	{
		return m_userId;
	}
}
