package com.sydalia.api.dataloader.infra.transaction;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

/**
 * Holds the process-wide transaction manager, built once from its configuration entry, e.g.
 * &lt;transaction-manager class="...FileTranMgr"&gt;...&lt;/transaction-manager&gt;.
 */
public class TransactionManager
{
	private static TransactionManagerIntrface m_instance = null;

	/**
	 * Builds the configured manager; a later call replaces it.
	 */
	public static synchronized void init(Conf conf)
	{
		m_instance = (TransactionManagerIntrface) InstanceFactory.newInstance(conf);
	}

	public static synchronized TransactionManagerIntrface getInstance()
	{
		if (m_instance == null)
		{
			throw new ConfigurationException("The transaction manager was not initialized");
		}
		return m_instance;
	}
}
