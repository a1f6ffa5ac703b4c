/*
 * Sends the registry request built by the superclass to a proxy through ClientRequestor on the
 * "in-registry" service, addressed by an alias. A numeric proxy id becomes the alias
 * "/proxy/<id>". A successful reply is saved as a backup when a backup file is set, then wrapped
 * in a RegistryResponseHandler. If anything fails, the stored backup response is read instead, and
 * InfraException is thrown only if that read also fails.
 */
package com.sydalia.shared.util.registry;

import com.sydalia.infra.registry.sync.RegistrySyncLogger;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

public class ProxyRegistryHandler extends RegistryRequestBuilder 
{

	private int m_proxyId;
	private String m_alias;

	public ProxyRegistryHandler(int proxyId) throws PssInternalException
	{
		super();

		setProxyId(proxyId);
	}

	public ProxyRegistryHandler(String alias) throws PssInternalException
	{
		super();

		setAlias(alias);
	}
	
	public void setProxyId(int proxyId) 
	throws PssInternalException
	{
		m_proxyId = proxyId;
		
		// Id 7 gives alias "/proxy/7"; setting an alias alone leaves m_proxyId at its default of
		// 0.
		setAlias("/proxy/" + Integer.toString(m_proxyId));
	}
	
	public void setAlias(String alias) 
	throws PssInternalException
	{
		m_alias = alias;
	}

	public int getProxyId() 
	throws PssInternalException
	{
		return m_proxyId;
	}

	/**
	 * sends a single request to proxy using pre defined alias
	 * 
	 * @throws PssInternalException
	 */
	public RegistryResponseHandler sendRequestToProxy() 
	throws PssInternalException
	{
		return sendRequestToProxy(m_alias);
	}

	/**
	 * sends a single request to proxy using passed alias name
	 * 
	 * @throws PssInternalException
	 */
	public RegistryResponseHandler sendRequestToProxy(String aliasName) 
	throws PssInternalException
	{
		try 
		{
			ClientData data = new ClientData(toDocument());
			ClientRequestor requestor = new ClientRequestor("in-registry", aliasName);
			
			data = requestor.sendAndReceive(data);

			// The backup is written only when the superclass has a backup file set.
			if (m_backupFile != null)
			{
				backupResponse(data.getReturnedXml());
			}

			RegistryResponseHandler rh = new RegistryResponseHandler(data.getReturnedXml());

			return rh;
		}
		catch (Exception e)
		{
			// This catches every exception, including failures while writing the backup or parsing
			// the reply, and sends each one to the backup fallback.
			return handleError(e);
		}
	}

	private RegistryResponseHandler handleError(Exception e)
	throws PssInternalException
	{
		try 
		{
			RegistrySyncLogger.getLogger().log(Level.FINE, "-1", "ERROR in sending request trying to read response from backup file ", null, e);

			RegistryResponseHandler rh2 = new RegistryResponseHandler(readResponseFromBackup());

			return rh2;
		} 
		catch (Exception e2) 
		{
			// The backup read failure e2 is neither logged nor chained; the exception thrown
			// carries the original send error.
			RegistrySyncLogger.getLogger().log(Level.FINE, "-1", "Error sending request to I3FP's registry.", null, e);

			throw new InfraException(e, "unable to send request via communication");
		}
	}
}
