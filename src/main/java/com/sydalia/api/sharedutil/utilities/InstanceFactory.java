/*
 * Builds configured objects by reflection. newInstance reads and trims the class name and loads
 * the class, and create runs the no-argument constructor and then, for a Configurable, init with
 * the same entry. Classes marked GlobalInstanceInterface are cached in the entry's context under
 * the class name, so a later entry naming that class gets the first object back and init is not
 * run again. Every failure reaches the caller as a ConfigurationException.
 */
package com.sydalia.api.sharedutil.utilities;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfKeys;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;

import java.util.Map;

/**
 * Creates the object a configuration entry names in its "class" attribute, through the class's
 * no-argument constructor, and hands a Configurable the entry through init. Example:
 * &lt;verifier class="a.b.DiskVerifier"&gt;&lt;name&gt;disk&lt;/name&gt;...&lt;/verifier&gt;
 */
public class InstanceFactory
{
	public static Object newInstance(Conf conf)
	{
		String className = conf.getAttributeValue(ConfKeys.ATT_CLASS);
		if (className == null || className.trim().length() == 0)
		{
			throw new ConfigurationException("Entry \"" + conf.getHeader() + "\" has no \"" + ConfKeys.ATT_CLASS + "\" attribute");
		}
		className = className.trim();

		Class<?> instanceClass;
		try
		{
			instanceClass = Class.forName(className);
		}
		catch (Throwable e)
		{
			throw new ConfigurationException("Class \"" + className + "\" of entry \"" + conf.getHeader() + "\" was not found", e);
		}

		// One instance of a global class is kept per context and shared by every entry naming it.
		Map<Object, Configurable> context = conf.getContext();
		boolean global = context != null && GlobalInstanceInterface.class.isAssignableFrom(instanceClass);
		if (global)
		{
			// Holding the context lock across create stops two threads from both building the same
			// global instance, and the lock also covers that instance's init.
			synchronized (context)
			{
				Object existing = context.get(className);
				if (existing != null)
				{
					return existing;
				}
				Object created = create(instanceClass, conf);
				// The context holds only Configurable values, so a global class that is not
				// Configurable is not stored and is built anew on each call.
				if (created instanceof Configurable)
				{
					context.put(className, (Configurable)created);
				}
				return created;
			}
		}
		return create(instanceClass, conf);
	}

	private static Object create(Class<?> instanceClass, Conf conf)
	{
		Object instance;
		try
		{
			instance = instanceClass.getDeclaredConstructor().newInstance();
		}
		catch (Throwable e)
		{
			throw new ConfigurationException("Cannot create an instance of \"" + instanceClass.getName() + "\"", e);
		}
		if (instance instanceof Configurable)
		{
			try
			{
				((Configurable)instance).init(conf);
			}
			catch (ConfigurationException e)
			{
				// Configuration errors from init pass through with their own message, while other
				// exceptions are wrapped with the class name and the entry header.
				throw e;
			}
			catch (Exception e)
			{
				throw new ConfigurationException("Cannot initialize \"" + instanceClass.getName() + "\" from entry \"" + conf.getHeader() + "\"", e);
			}
		}
		return instance;
	}
}
