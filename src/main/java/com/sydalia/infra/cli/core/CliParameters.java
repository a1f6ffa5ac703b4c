/*
 * Turns every value of the parameter argument into a name/value table, splitting each value at its
 * first "=" and lower-casing the name. The constructor fills the table, and more entries can be
 * added later. Lookups return a value, require a mandatory one, or read it as a 0/1/true/false
 * flag. toSetupParameters converts the table and turns names ending in -complex into complex
 * parameters.
 */
package com.sydalia.infra.cli.core;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Hashtable;
import java.util.Iterator;

public class CliParameters
{
	// modifiers
	public final static String COMPLEX_BYPASS = "-complex";
	public final static boolean LOAD_FIELD_DEFINITIONS = true;
	public final static boolean DONT_LOAD_FIELD_DEFINITIONS = false;

	// variables
	private Hashtable<String, String> m_parameters;
	private Arguments m_arguments;

	// constructors
	public CliParameters(Arguments arguments) throws PssInternalException
	{
		super();
		m_parameters = new Hashtable<String, String>();
		m_arguments = arguments;

		// getMultipleArgument copes with a parameter given once, many times, or not at all; the
		// last case leaves the table empty.
		for (Iterator<?> parameters = arguments.getMultipleArgument("parameter").iterator(); parameters.hasNext();)
		{
			String parameter = (String) parameters.next();
			handleArgument(parameter);
		}
	}

	// methods
	private void handleArgument(String argument) throws PssInternalException
	{
		String name = separateCompoundArgument(argument, true, "=");
		// Only the first = splits, so "Port=80=x" gives name port and value 80=x; a later
		// duplicate name overwrites the earlier value.
		String value = separateCompoundArgument(argument, false, "=");
		addParameter(name, value);
	}

	private String separateCompoundArgument(String argument, boolean firstPart, String seperator) throws PssInternalException
	{
		int pos = argument.indexOf(seperator);
		if (pos == -1)
		{
			throw new InfraException(null, "argument (" + argument + ") should be in the form of XXX" + seperator + "YYY");
		}

		if (firstPart)
		{
			return argument.substring(0, pos);
		}
		else
		{
			return argument.substring(pos + seperator.length());
		}
	}



	private String getUserDefinedParameterValue(String name) throws PssInternalException
	{
		// Stored names are lower-cased but this lookup uses the name as given, so a mixed-case
		// name finds nothing.
		Object object = m_parameters.get(name);
		if (object == null)
		{
			return null;
		}
		else
		{
			return (String) object;
		}
	}

	public void addParameter(String name, String value)
	{
		m_parameters.put(EnhancedString.lower(name), value);
	}

	public boolean isParameterSet(String fieldName) throws PssInternalException
	{
		String value = getParameterValue(fieldName);

		// The comparison is exact and case-sensitive, so "TRUE" or "yes" falls through to the
		// error; a missing parameter throws earlier, from the mandatory lookup.
		if (value.equals("0") || value.equals("false"))
		{
			return false;
		}
		else if (value.equals("1") || value.equals("true"))
		{
			return true;
		}

		throw new InfraException(null, "Field " + fieldName + " is used as an indication but it's value \"" + value + "\" is neither 0 or 1 nor true or false ");
	}

	public Iterator<String> getParametersNames() throws PssInternalException
	{
		return m_parameters.keySet().iterator();
	}

	public String getParameterValue(String name) throws PssInternalException
	{
		return getParameterValue(name, true);
	}

	public String getParameterValue(String parameterName, boolean mandatory) throws PssInternalException
	{
		String value = getUserDefinedParameterValue(parameterName);

		if (value == null && mandatory)
		{
			throw new InfraException(null, "Paramater (" + parameterName + ") was not set in parameters file or in arguments.");
		}

		return value;
	}

	public Arguments getArguments()
	{
		return m_arguments;
	}

	public Hashtable<String, String> getParameters()
	{
		// Returns the table itself, so changes made by the caller affect this object.
		return m_parameters;
	}

	@SuppressWarnings("rawtypes")	
	public SetupParameters toSetupParameters() throws PssInternalException
	{
		SetupParameters parameters = new SetupParameters();

		for (Iterator iter = m_parameters.keySet().iterator(); iter.hasNext();)
		{
			String name = (String) iter.next();
			String value = m_parameters.get(name);

			// "db-complex" with value v becomes a complex parameter named db; other names pass
			// through as plain parameters.
			if (name.endsWith(COMPLEX_BYPASS))
			{
				name = name.substring(0, name.indexOf(COMPLEX_BYPASS));
				parameters.setParameter(new ComplexParameter(name, value));
			}
			else
			{
				parameters.setParameter(name, value);
			}
		}

		return parameters;
	}

}
