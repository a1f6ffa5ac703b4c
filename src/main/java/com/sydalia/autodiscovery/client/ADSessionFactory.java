package com.sydalia.autodiscovery.client;

/**
 * ADSessionFactory is a factory class for creating AD client sessions.
 *
 */
public class ADSessionFactory 
{
	private static AbstractADSessionFactory m_sessionFactory;
	
	private static boolean m_ADStarted;
	static
	{
		if (ADClientConfig.getADCilenConfig().isADStandaloneJVM())
		{
			m_sessionFactory = new ADSessionFactoryStub();
		}
		else
		{
			m_sessionFactory = new ADSessionFactoryImpl();
		}
		
		m_ADStarted = false;
	}
	
	public static void startAD() throws ADException
	{
		m_sessionFactory.startAD();
	}
	
	public static synchronized void shutdownAD() throws ADException
	{
		setADStarted(false);
		m_sessionFactory.shutdownAD();
	}

	private static synchronized boolean hasADStarted()
	{
		return m_ADStarted;
	}
	
	private static synchronized void setADStarted(boolean isStarted)
	{
		m_ADStarted = isStarted;
	}

	/**
	 * Creates a client session, waiting for AD startup on first use.
	 * @param requestTimeout request timeout in milliseconds
	 * @param cacheTimeout cache timeout in milliseconds
	 * @return the new client session
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public static ADSession createADSession(long requestTimeout, long cacheTimeout) throws ADException
	{
		if (!hasADStarted())
		{
			m_sessionFactory.getADManagerService().waitForADStartup();
			setADStarted(true);
		}
		ADSessionProperties sessionProperties = new ADSessionProperties(requestTimeout,cacheTimeout);
		return m_sessionFactory.createADSession(sessionProperties);
	}

	public static ADSession createADSession() throws ADException
	{
		return createADSession(ADClientConfig.getADCilenConfig().getClientSessionRequestTimeout(),
				ADClientConfig.getADCilenConfig().getClientSessionCacheTimeout());
	}
}
