package com.sydalia.api.dataloader.utilities;

import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.ApiException;
import com.sydalia.api.sharedutil.utilities.ApiRTException;
import com.sydalia.api.sharedutil.utilities.ExceptionUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The purpose of this class is to decide whether a given exception is one of those that can be ignored
 * and ignore them, or to hold until further notice.
 * These decisions are based on a predefined list of exceptions or on a configurable ones.
 */
public class ExceptionsIgnoreHandler implements Configurable
{
	/**
	 * A list of exceptions that should make us just hold until we tell otherwise.
	 * If the exception is in this list we hold
	 */
	private List<Class<?>> m_failingExceptions = new ArrayList<Class<?>>();
	
	/**
	 * A list of the exceptions that we will ignore with no hesitation.
	 */
	private List<Class<?>> m_ignoreExceptions = new ArrayList<Class<?>>();

	/**
	 * Message fragments; an exception whose message contains one of them is ignored.
	 */
	private String[] m_ignoreMessages = new String[0];

	/**
	 * Until init runs, both lists and the fragment array are empty, so shouldIgnore returns true
	 * for every exception.
	 */
	public ExceptionsIgnoreHandler()
	{
	}
	
	/**
	 * @see com.sydalia.api.sharedutil.configuration.Configurable#init(com.sydalia.api.sharedutil.configuration.Conf)
	 */
	public void init(Conf conf)
	{
		// The built-in failing classes come first; configured ones are appended to the same list.
		initAlwaysFailingException();
		Conf exceptionsHandlerConf = null;
		try
		{
			// A missing section leaves the conf null, and nothing is added for it.
			exceptionsHandlerConf = conf.getConf("non_skippable_exceptions");
		}
		catch (ConfigurationException e)
		{
			// DO NOTING
		}
		// The section names differ in separator, "non_skippable_exceptions" versus
		// "skippable-exceptions", and must match the configuration exactly.
		initConfigurableFailingExceptions(exceptionsHandlerConf,m_failingExceptions);
		exceptionsHandlerConf = null;

		try
		{
			exceptionsHandlerConf = conf.getConf("skippable-exceptions");
		}
		catch (ConfigurationException e)
		{
			// DO NOTING
		}
		initConfigurableFailingExceptions(exceptionsHandlerConf,m_ignoreExceptions);
		
		// ignore message setting
		if (exceptionsHandlerConf != null)
		{
			m_ignoreMessages = conf.getStringArray("skippable-exceptions","message");
		}
	}

	private void initAlwaysFailingException()
	{
		m_failingExceptions.add(IOException.class);
		m_failingExceptions.add(SQLException.class);
		m_failingExceptions.add(DataRepositoryException.class);
	}

	/**
	 * Adds to the given collection the exception classes listed in the given configuration
	 * (e.g. the "non_skippable_exceptions" or "skippable-exceptions" section).
	 * The configuration format is as follows:
	 *<code>
	 * <non_skippable_exceptions>
     *   <exception>
     *   	exception class 1
     *   </exception>
     *   <exception>
     *   	exception class 2
     *   </exception>
	 * </non_skippable_exceptions>
	 *</code>
	 */
	@SuppressWarnings("unchecked")
	private void initConfigurableFailingExceptions(Conf conf, Collection<Class<?>> exceptionsCollection)
	{
		Conf failingExceptionConf;
		if (conf != null)
		{
			// Retrieve exceptions, if any.
			Iterator<Conf> failingExceptionsConfsIterator = conf.getConfs("exception");
			while (failingExceptionsConfsIterator.hasNext())
			{
				failingExceptionConf = failingExceptionsConfsIterator.next();
				try
				{
					// An unknown class name makes init fail with a ConfigurationException.
					Class<?> exceptionClassName = Class.forName(failingExceptionConf.getValue());
					exceptionsCollection.add(exceptionClassName);
				}
				catch (ClassNotFoundException e)
				{
					// DataLoader cannot run properly with wrong configuration values as failing exceptions
					throw new ConfigurationException(e);
				}
			}
		}
	}
	

	/**
	 * Determine whether the given exception should be ignored
	 * an exception may be ignored if one is true:
	 * <ul>
	 * <li>The exception is one of the non-failing exception
	 * <li>The exception message contains one of the configured messages
	 * <li>The exception is not a failing exception
	 * </ul>
	 */
	public boolean shouldIgnore(Throwable exception)
	{
		// if the exception is one of the exceptions that should be ignored - ignore
		if (isOneOf(exception,m_ignoreExceptions))
			return true;
		// This is reached only when the class is not skippable, so a class listed as both
		// skippable and failing is ignored.
		String exceptionMessage = exception.getMessage();
		// A null message skips fragment matching. A fragment matches as a case-sensitive
		// substring.
		for (int i = 0; exceptionMessage != null && i < m_ignoreMessages.length; ++i)
		{
			if (exceptionMessage.indexOf(m_ignoreMessages[i]) != -1)
			{
				return true;
			}
		}
		// if we reached here then we will ignore exception only if it is not failing
		return !shouldFail(exception);
	}

	/**
	 * Determine whether the given exception should fail the job
	 * an exception will fail the job is one is true:
	 * <ul>
	 * <li>The exception is one that always fails the job
	 * <li>The exception is one of the configurable exceptions
	 * </ul>
	 */
	public boolean shouldFail(Throwable exception)
	{
		return isOneOf(exception,m_failingExceptions);
	}
	
	@SuppressWarnings("unchecked")
	private boolean isOneOf(Throwable exception,Collection<Class<?>> exceptionClasses)
	{
		// ApiException and ApiRTException decide membership through their own isA(). Other
		// throwables go to ExceptionUtils.isOneOfAny.
		Class<?> exceptionClass = exception.getClass();
		if (ApiException.class.isAssignableFrom(exceptionClass))
		{
			return ((ApiException) exception).isA(exceptionClasses);
		}
		else if (ApiRTException.class.isAssignableFrom(exceptionClass))
				{
			return ((ApiRTException) exception).isA(exceptionClasses);
				}
		return  ExceptionUtils.isOneOfAny(exceptionClasses, exceptionClass);
	}
	
	// FOR TESTING PURPOSES
	public static void main(String [] args)
	{
		// This is a manual check of the configuration file named by args[0].
		Conf conf = ConfFactory.createXMLConf(args[0]);
		ExceptionsIgnoreHandler exceptionsIgnoreHandler = new ExceptionsIgnoreHandler();
		exceptionsIgnoreHandler.init(conf);
				
		System.out.println(exceptionsIgnoreHandler.shouldIgnore(new DataRepositoryException("com.jnetdirect.jsql.JSQLException: Cannot insert duplicate key row in object 'dbo.PW_WWAU_APPLICATION_USER' with unique index 'IW_WWAU_01'.")));
	}
}
