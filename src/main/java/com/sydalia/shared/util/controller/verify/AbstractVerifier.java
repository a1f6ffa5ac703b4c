/*
 * Caches the boolean result of a subclass's doTest for a set period, with a separate period after
 * a failure. getStatus returns the cached value while useCache reports it fresh, otherwise reruns
 * the test under a lock; forceGetStatus always reruns it and records any throwable on the
 * RuleStatus as a failure. Periods come from init, the protected constructor or setCacheSettings.
 */
package com.sydalia.shared.util.controller.verify;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.exception.PssInternalException;

public abstract class AbstractVerifier implements Verifier
{
	protected long m_testPeriod;

	protected long m_onErrorTestPeriod;

	/**
	 * Volatile so getStatus can read the result and timestamp outside the lock.
	 */
	protected volatile boolean m_cachedResult;

	protected volatile long m_lastUpdateTime;
	
	protected boolean m_setConnectTimeOut;

	public AbstractVerifier()
	{
	}

	protected AbstractVerifier( long testPeriod, long onErrorTestPeriod )
	{
		m_testPeriod = testPeriod;
		m_onErrorTestPeriod = onErrorTestPeriod;
	}

	@Override
	public void init( Conf configuration ) throws Exception
	{
		m_testPeriod = configuration.getLong( "cached-result-period" );
		if ( m_testPeriod < 0 ) { throw new ConfigurationException( "cached-result-period must be positive" ); }

		// Falls back to the normal period when not configured.
		m_onErrorTestPeriod = configuration.getLong( "on-error-cached-result-period", m_testPeriod );
		if ( m_onErrorTestPeriod < 0 ) { throw new ConfigurationException( "on-error-cached-result-period must be positive" ); }

		m_setConnectTimeOut = configuration.getBoolean( "set-connect-timeout", true );
	}

	@Override
	public boolean forceGetStatus( RuleStatus status, TaskParameters taskParameters ) throws PssInternalException
	{
		try
		{
			m_cachedResult = doTest( status, taskParameters );
		}
		catch ( Throwable throwable )
		{
			// Any throwable, errors included, counts as a failed test and starts the on-error
			// period.
			m_cachedResult = false;
			status.addException( throwable );
		}

		m_lastUpdateTime = System.currentTimeMillis();
		return m_cachedResult;
	}

	@Override
	public boolean getStatus( RuleStatus status, TaskParameters taskParameters ) throws PssInternalException
	{
		boolean cacheValid = useCache();
		if ( !cacheValid )
		{
			synchronized ( this )
			{
				// Checked again inside the lock so waiting threads do not rerun a test another
				// thread just completed.
				if ( !useCache() )
				{
					forceGetStatus( status, taskParameters );
				}
			}
		}
		return m_cachedResult;
	}

	protected boolean useCache()
	{
		long currentTime = System.currentTimeMillis();
		if ( m_cachedResult )
		{
			// E.g. updated at 1000 ms with period 500, the result is reused until 1499 and
			// retested from 1500; a period of 0 never reuses it.
			if ( m_lastUpdateTime + m_testPeriod > currentTime )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			if ( m_lastUpdateTime + m_onErrorTestPeriod > currentTime )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Copies only the periods; the cached result and timestamp stay as they were.
	 */
	public void setCacheSettings( AbstractVerifier other )
	{
		m_testPeriod = other.m_testPeriod;
		m_onErrorTestPeriod = other.m_onErrorTestPeriod;
	}

	protected abstract boolean doTest( RuleStatus status, TaskParameters taskParameters ) throws Exception;

}
