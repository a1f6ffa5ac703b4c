/*
 * Holds command-line arguments as a map keyed by the lower-cased name without its dash, whose
 * value is a single string or, when a name repeats, a HashSet of strings. It is built either from
 * a flat name/value array or from XML written by toXml. A separate set of valid names drives
 * fixArgumentsByValidArguments, which widens shortened names to the full valid name, and validate,
 * which rejects anything still unknown, so callers register their valid names before validating.
 * Typed getters, XML and setup-parameter conversion, and helpers that resolve servers and proxies
 * from the server, servers, proxy-alias and all-servers arguments are built on this map.
 */
package com.sydalia.infra.cli.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxParameters;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Element;

public class Arguments
{
	public final static String ARGUMENTS = "ARGRUMENTS";

	public final static String ARGUMENT = "ARGRUMENT";
	public final static String ARGUMENT_NAME = "ARGRUMENT_NAME";
	public final static String ARGUMENT_VALUE = "ARGRUMENT_VALUE";
	private final static String VALIDS = "VALID-ARGRUMENTS";

	// variables
	private Hashtable<String, Object> m_arguments;
	/**
	 * Names accepted by validate. They are stored as given but compared against lower-cased
	 * argument keys, so an entry must be lower case to ever match.
	 */
	private HashSet<String> m_validArguments;

	// constructors
	public Arguments(String arguments[]) throws PssInternalException
	{
		m_arguments = new Hashtable<String, Object>();
		m_validArguments = new HashSet<String>();

		String argumentName = null;
		boolean waitingForValue = false;
		// Tokens are consumed strictly in pairs, name then value, e.g. {"-Server", "a", "-server",
		// "b"} ends as server -> {a, b}. A value that itself starts with a dash is still taken as
		// a value.
		for (int argumentIndex = 0; argumentIndex < arguments.length; argumentIndex++)
		{
			if (!waitingForValue)
			{
				argumentName = arguments[argumentIndex];
				waitingForValue = true;
			}
			else
			{
				addArgument(argumentName, arguments[argumentIndex]);
				waitingForValue = false;
			}
		}

		if (waitingForValue)
		{
			throw new InfraException(null, "value must be provided for (" + argumentName + ") argument");
		}
	}

	@SuppressWarnings("rawtypes")
	public SetupParameters toSetupParameters() throws PssInternalException
	{
		SetupParameters parameters = new SetupParameters();

		for (Iterator iter = m_arguments.keySet().iterator(); iter.hasNext();)
		{
			String parameterName = (String) iter.next();
			// Only single-valued arguments are copied; names given more than once hold a HashSet
			// and are skipped.
			if (m_arguments.get(parameterName) instanceof String)
			{
				parameters.setParameter(parameterName, getArgument(parameterName, true));
			}
		}

		return parameters;
	}

	public Arguments(Element xml) throws PssInternalException
	{
		m_arguments = new Hashtable<String, Object>();
		m_validArguments = new HashSet<String>();
		{
			// Every parameter name under the valid-arguments element becomes a valid argument
			// name; the values are ignored.
			Parameters valids = new Parameters(xml, true, VALIDS);
			for (Iterator validsIterator = valids.getParameters().keySet().iterator(); validsIterator.hasNext();)
			{
				String valid = (String) validsIterator.next();
				m_validArguments.add(valid);
			}
		}

		Element arguments = XMLUtility.getChildMandatory(xml, ARGUMENTS);
		for (Iterator argumentsIterator = XMLUtility.getChildren(arguments, ARGUMENT).iterator(); argumentsIterator.hasNext();)
		{
			Element argument = (Element) argumentsIterator.next();
			String name = XMLUtility.getChildTextMandatory(argument, ARGUMENT_NAME);

			for (Iterator valuesIterator = XMLUtility.getChildren(argument, ARGUMENT_VALUE).iterator(); valuesIterator.hasNext();)
			{
				Element value = (Element) valuesIterator.next();
				// Names read from XML must keep their leading dash, as toXml writes them, because
				// addArgument strips it. An argument element with no value elements adds nothing.
				addArgument(name, value.getText());
			}
		}
	}

	// methods
	@SuppressWarnings("unchecked")
	private void addArgument(String name, String value) throws PssInternalException
	{
		// A bare "-" or a token without a leading dash is rejected, which also catches a value
		// given where a name was expected.
		if (name.startsWith("-") == false || name.length() < 2)
		{
			throw new InfraException(null, "Wrong usage, unknown argument (" + name + "). Arguments settings must start with '-'");
		}

		// The dash is removed and the name lower-cased, so "-ACTION" and "-action" share one key.
		name = EnhancedString.lower(name.substring(1));
		if (!m_arguments.containsKey(name))
		{
			myAddArgument(name, value);
		}
		else
		{
			// already exist on hashtable
			HashSet<Object> values = getMultipleArgument(name);
			// A repeat turns the stored string into a HashSet, so identical values collapse: "-x a
			// -x a" leaves x -> {a}, a set rather than a string.
			values.add(value);
			myAddArgument(name, values);
		}
	}

	public HashSet<Object> getMultipleArgument(String name)
	{
		return getMultipleArgument(name, m_arguments);
	}

	@SuppressWarnings("unchecked")
	private HashSet<Object> getMultipleArgument(String name, Hashtable<String, Object> arguments)
	{
		// Never stores anything. An absent name yields a fresh empty set, a stored set is returned
		// itself so changes to it change the argument, and a single string is copied into a fresh
		// one-element set.
		Object current = arguments.get(name);
		HashSet<Object> values;
		if (current == null)
		{
			values = new HashSet<Object>();
		}
		else if (current instanceof HashSet)
		{
			values = (HashSet<Object>) current;
		}
		else
		{
			values = new HashSet<Object>();
			values.add(current);
		}

		return values;
	}

	public Integer getArgumentAsInteger(String name, boolean mandatory) throws PssInternalException
	{
		String value = getArgument(name, mandatory);
		if (value == null)
		{
			return null;
		}

		// Parsed with Integer's string constructor, so a non-numeric value throws
		// NumberFormatException.
		return new Integer(value);
	}

	public Boolean getArgumentAsBoolean(String name, boolean mandatory) throws PssInternalException
	{
		String value = getArgument(name, mandatory);
		if (value == null)
		{
			return null;
		}

		// Boolean's string constructor gives true only for "true" in any letter case; every other
		// value, such as "yes" or "1", gives false.
		return new Boolean(value);
	}

	public Boolean getArgumentAsBooleanWithDefault(String name, boolean defaultValue) throws PssInternalException
	{
		Boolean value = getArgumentAsBoolean(name, false);
		if (value == null)
		{
			return defaultValue;
		}
		else
		{
			return value;
		}
	}

	public String getArgument(String name, boolean mandatory) throws PssInternalException
	{
		// Looks up the name exactly as passed, without the dash, against lower-cased keys; the
		// cast expects an argument that was given once.
		String result = (String) m_arguments.get(name);

		if (mandatory && result == null)
		{
			throw new InfraException(null, "argument (-" + name + ") must be provided");
		}

		return result;
	}

	private void myAddArgument(String name, Object value)
	{
		m_arguments.put(EnhancedString.lower(name), value);
	}

	// Add one valid argument to list
	public void addValidArgument(String name)
	{
		m_validArguments.add(name);
	}

	public void validate() throws PssInternalException
	{
		// Authentication names are added first and the names fixed again, so shortened forms of
		// those names are widened before the check.
		addAuthenticationArguments();
		fixArgumentsByValidArguments();
		// Step1: validate that all arguments on the arguments hashtable
		// are valid arguments.
		for (Iterator<String> keyIterator = m_arguments.keySet().iterator(); keyIterator.hasNext();)
		{
			String argumentName = keyIterator.next();
			if (!m_validArguments.contains(argumentName))
			{
				throw new InfraException(null, "argument (" + argumentName + ") is not valid argument, specify one of: " + getValidArguments());
			}
		}
	}

	public void fixArgumentsByValidArguments() throws PssInternalException
	{
		// replace partial argument names by the full valid argument names
		Iterator<String> keyIterator = m_arguments.keySet().iterator();

		// Results go into a new table and m_arguments is swapped only at the end, so
		// getArgumentByPart still sees the original keys and values while the loop runs.
		Hashtable<String, Object> tmpArgument = new Hashtable<String, Object>();

		while (keyIterator.hasNext())
		{
			String argumentName = keyIterator.next();
			String realArgumentName = getArgumentByPart(argumentName);

			Object argumentValue = m_arguments.get(argumentName);

			if (!tmpArgument.containsKey(realArgumentName))
			{
				tmpArgument.put(realArgumentName, argumentValue);
			}
			else
			{
				// Two keys widened to the same name are merged into one set, e.g. with valid name
				// action, "act" -> x and "action" -> y end as action -> {x, y}.
				HashSet<Object> values = getMultipleArgument(realArgumentName, tmpArgument);
				if (argumentValue instanceof HashSet)
				{
					values.addAll((HashSet<?>) argumentValue);
				}
				else
				{
					values.add(argumentValue);
				}
				tmpArgument.put(realArgumentName, values);
			}
		}

		m_arguments = tmpArgument;
	}

	/**
	 * Resolves a possibly shortened name against the valid names. An exact match wins at once, a
	 * single valid name starting with the part replaces it, and two or more such names leave the
	 * part unchanged. Among the authentication names, "i3-pass" starts only "i3-password", which
	 * the compatibility step then turns into "i3-encrypted-password".
	 */
	public String getArgumentByPart(String argPartName) throws PssInternalException
	{
		boolean partExist = false;
		String realArgumentName = argPartName;

		for (String arg : m_validArguments)
		{
			if (arg.equals(argPartName))
			{
				return replaceForBackwordCompitibility(argPartName); // if
																		// arguments
																		// set
																		// like
																		// that:
																		// i3-password
			}

			int index = arg.indexOf(argPartName);
			if (index == 0)
			{
				// a partial match of the parameter argument counts only
				// if its value has the form name=value
				if (arg.equals("parameter") && m_arguments.get(argPartName) instanceof String && getArgument(argPartName, true).indexOf("=") == -1)
				{
					// With valid names parameter and proxy-alias, "-p 5" skips parameter and
					// widens to proxy-alias, while "-p a=b" matches both and stays "p". A
					// multi-valued part is not a String, so it always counts here.
					continue;
				}

				if (!partExist)
				{
					partExist = true;
					realArgumentName = arg;
				}
				else
				{
					// A second prefix match makes the name ambiguous, so it reverts to the part;
					// unless the part is itself a valid name, validate then rejects it.
					realArgumentName = argPartName;
				}
			}
		}

		return replaceForBackwordCompitibility(realArgumentName);
	}

	private String replaceForBackwordCompitibility(String argumentName)
	{
		// Applied to every result, exact or widened, so i3-password is always stored as
		// i3-encrypted-password.
		if (argumentName.equals("i3-password"))
		{
			return "i3-encrypted-password";
		}

		return argumentName;
	}

	/**
	 * Works in the opposite direction to getArgumentByPart: it looks for stored argument names
	 * that are prefixes of the given full name. With a stored "serv", "servers" resolves to
	 * "serv"; with both "s" and "serv" stored, two prefixes match and "servers" comes back
	 * unchanged.
	 */
	public String getMatchArg(String lookForArg)
	{
		String argMatch;
		int iMatches = 0;
		argMatch = lookForArg;
		Iterator<String> keyIterator = m_arguments.keySet().iterator();
		while (keyIterator.hasNext())
		{
			String argumentName = keyIterator.next();
			if (argumentName.equals(lookForArg)) // Exact Match
			{
				return lookForArg;
			}
			{
				// argumentName can be a prefix of lookForArg
				int index = lookForArg.indexOf(argumentName);
				if (index == 0)
				{
					argMatch = argumentName;
					iMatches = iMatches + 1;
				}
			}
		}
		// unless exactly one prefix matched, return the full string
		if (iMatches == 1)
		{
			return argMatch;
		}
		else
		{
			return lookForArg;
		}
	}

	public void addAuthenticationArguments()
	{
		// Repeated calls add no duplicates, since the valid names are a HashSet.
		addValidArgument("i3-user");
		addValidArgument("i3-password");
		addValidArgument("i3-clear-password");
		addValidArgument("ba-secure-clear-password");
		addValidArgument("i3-encrypted-password");
		addValidArgument("parametersfile");
		addValidArgument("parameter");
	}

	private String getValidArguments()
	{
		String result = "";

		boolean first = true;
		// Lists the names in HashSet order, separated by commas, for the error message in
		// validate.
		for (Iterator<String> iter = m_validArguments.iterator(); iter.hasNext();)
		{
			if (first == true)
			{
				first = false;
			}
			else
			{
				result += ", ";
			}

			String argumentName = iter.next();
			result += argumentName;
		}

		return result;
	}

	public String toString()
	{
		String all = "";

		for (Iterator<String> keyIterator = m_arguments.keySet().iterator(); keyIterator.hasNext();)
		{
			String argumentName = keyIterator.next();

			all += getArgumentDescription(argumentName);
		}

		return all;
	}

	private String getArgumentDescription(String argumentName)
	{
		Object object = m_arguments.get(argumentName);

		if (object instanceof String)
		{
			String value = (String) m_arguments.get(argumentName);

			return getArgumentDescription(argumentName, value);
		}
		else if (object instanceof HashSet)
		{
			String result = "";

			HashSet<?> parameters = (HashSet<?>) object;
			// A multi-valued argument yields one line per value, in set order.
			for (Object paremeter : parameters)
			{
				result += getArgumentDescription(argumentName, (String) paremeter);
			}

			return result;
		}

		return "???";
	}

	private String getArgumentDescription(String name, String value)
	{
		// Any name containing "pass" has its value masked, e.g. i3-encrypted-password and
		// ba-secure-clear-password, so the argument list the CLI script logs shows no password
		// values.
		if (name.indexOf("pass") != -1)
		{
			value = "*** password ***";
		}

		return "\nname (" + name + ") value(" + value + ")";
	}

	public Element toXml() throws PssInternalException
	{
		Element main = new Element("root");

		// valid
		{
			Parameters valids = new Parameters();
			for (Iterator iter = m_validArguments.iterator(); iter.hasNext();)
			{
				String valid = (String) iter.next();
				// Valid names are written as parameters with a fixed value; the XML constructor
				// reads back only the names.
				valids.setParameter(valid, "IE");
			}

			main.addContent(valids.toXml(VALIDS, new XmlSyntaxParameters()));
		}

		Element arguments = new Element(ARGUMENTS);
		for (Iterator iter = m_arguments.keySet().iterator(); iter.hasNext();)
		{
			String name = (String) iter.next();

			Element argumentXml = new Element(ARGUMENT);
			arguments.addContent(argumentXml);
			// The dash is put back so that addArgument in the XML constructor accepts the name
			// when reading.
			argumentXml.addContent(new Element(ARGUMENT_NAME).setText("-" + name));

			Object value = m_arguments.get(name);
			if (value instanceof String)
			{
				String valueString = (String) value;
				argumentXml.addContent(new Element(ARGUMENT_VALUE).setText(valueString));
			}
			else
			{
				HashSet<String> values = (HashSet<String>) value;
				for (Iterator valuesIterator = values.iterator(); valuesIterator.hasNext();)
				{
					String valueString = (String) valuesIterator.next();
					argumentXml.addContent(new Element(ARGUMENT_VALUE).setText(valueString));
				}
			}
		}
		main.addContent(arguments);

		return main;
	}


	// ---------------------
	// Support for Cli's

	public DbServer getServerByArgumentUsingProxyIfRequired(boolean onlyWithBa, boolean includeUnmonitored) throws PssInternalException
	{
		return getServerByArgumentUsingProxyIfRequired("server", onlyWithBa, includeUnmonitored);
	}

	public DbServer getServerByArgumentUsingProxyIfRequired(String serverArgumentName, boolean onlyWithBa, boolean includeUnmonitored) throws PssInternalException
	{
		String server = getArgument(serverArgumentName, true);
		return getServerByNameUsingProxyIfRequired(server, onlyWithBa, includeUnmonitored);
	}

	public DbServer getServerByNameUsingProxyIfRequired(String server, boolean onlyWithBa, boolean includeUnmonitored) throws PssInternalException
	{
		// first get the server without a proxy
		DbServer dbServer = DbServer.loadByNameIfOnlyOne(server, onlyWithBa, includeUnmonitored);

		if (dbServer == null)
		{
			// we failed to load by name only, so we need to search also by
			// proxy-alias, which is then mandatory
			String proxy = getArgument("proxy-alias", true);
			DbProxy dbProxy = DbProxy.loadByAlias(proxy, true);
			dbServer = DbServer.loadByProxyAndName(dbProxy, server, includeUnmonitored, true);
		}
		return dbServer;
	}

	public DbProxy getProxy() throws PssInternalException
	{
		// With exactly one proxy stored, that proxy is used without asking; otherwise proxy-alias
		// is mandatory and its absence throws.
		if (DbProxies.loadAll(true).size() == 1)
		{
			return DbProxy.loadFirst();
		}
		else
		{
			String proxyAlias = getArgument("proxy-alias", true);
			return DbProxy.loadByAlias(proxyAlias, true);
		}
	}

	public DbServers getDbServers(boolean returnNullForAllServers) throws PssInternalException
	{
		// Parsed as a Boolean, so only the value true in any letter case selects all servers; an
		// absent argument counts as false.
		boolean allServers = getArgumentAsBooleanWithDefault("all-servers", false);
		if (allServers)
		{
			if (returnNullForAllServers)
			{
				return null;
			}
			else
			{
				return DbServers.loadAll(true, false);
			}
		}
		else
		{
			DbProxy dbProxy = null;
			String proxyAlias = getArgument("proxy-alias", false);
			if (proxyAlias != null)
			{
				dbProxy = DbProxy.loadByAlias(proxyAlias, true);
			}

			String servers = getArgument("servers", true);
			DbServers dbServers = new DbServers();

			// Each server is resolved separately. When proxy-alias is given, every name is looked
			// up under that proxy; otherwise it is looked up by name alone.
			for (String serverName : EnhancedSet.fromNiceString(servers))
			{
				DbServer dbServer;
				if (dbProxy == null)
				{
					dbServer = DbServer.loadByNameIfOnlyOne(serverName, true, false);
					if (dbServer == null)
					{
						// failed to find the server by name only,
						// proxy-alias is then mandatory
						getArgument("proxy-alias", true);
					}
				}
				else
				{
					dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, false, true);
				}
				dbServers.add(dbServer);
			}

			return dbServers;
		}
	}
}
