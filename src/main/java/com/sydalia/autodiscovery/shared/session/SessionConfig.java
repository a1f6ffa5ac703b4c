/*
 * Holds the settings that session and file-injection code reads: prompts, timeouts, ports, buffer
 * sizes, folders, and ordered lists of session classes per OS type and injector classes per
 * session type. Both constructors first install built-in lists. Then load overwrites each value
 * the XML supplies and keeps the default for any missing element or empty text. Lookups for a host
 * lowercase the type key, drop unsecured entries on request, and move the class cached as last
 * used for that host to the front.
 */
package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.ConfigurationException;
import com.sydalia.autodiscovery.shared.injection.FileInjectorFactory;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.ConfigUtils;
import com.sydalia.autodiscovery.shared.util.I3Util;
import com.sydalia.autodiscovery.shared.util.XMLUtils;
import com.sydalia.shared.logger.Level;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Session settings read from a sessionConfiguration XML file, from the file system or from the
 * registry. The file names the session classes to try per OS type and the injectors to try per
 * session type, in order:
 * <pre>
 * &lt;sessionConfiguration&gt;
 *   &lt;general&gt;&lt;encoding&gt;UTF-8&lt;/encoding&gt;&lt;primaryPrompt&gt;...&lt;/primaryPrompt&gt;...&lt;/general&gt;
 *   &lt;sessions&gt;
 *     &lt;os type="unix"&gt;&lt;session class="...SSHSession" secured="true"/&gt;...&lt;/os&gt;
 *   &lt;/sessions&gt;
 *   &lt;injectors&gt;
 *     &lt;session type="ssh"&gt;&lt;injector type="sftp" secured="true"/&gt;...&lt;/session&gt;
 *   &lt;/injectors&gt;
 *   &lt;ssh&gt;...&lt;/ssh&gt; &lt;telnet&gt;...&lt;/telnet&gt; &lt;ftp&gt;...&lt;/ftp&gt; &lt;lbl&gt;...&lt;/lbl&gt;
 * &lt;/sessionConfiguration&gt;
 * </pre>
 * Every value has a default, so a file that cannot be read leaves the defaults (logged).
 */
public class SessionConfig
{
	/**
	 * Name of the root element; passed to the registry loader to find the configuration and quoted
	 * in the error when load receives no root.
	 */
	public static final String ROOT_ELEMENT = "sessionConfiguration";

	/**
	 * Prefix of the default session class names, so each default entry is a fully qualified class
	 * name such as SESSION_PACKAGE + "SSHSession".
	 */
	private static final String SESSION_PACKAGE = "com.sydalia.autodiscovery.shared.session.";

	/** os type (lower case) -> sessions to try, in order */
	private Map<String, List<Protocol>> m_sessions = new LinkedHashMap<String, List<Protocol>>();

	/** session type (lower case) -> injector classes to try, in order */
	private Map<String, List<Protocol>> m_injectors = new LinkedHashMap<String, List<Protocol>>();

	/**
	 * The defaults below stay in force for every element the XML omits or leaves empty.
	 */
	private String m_encoding = "UTF-8";
	private String m_primaryPrompt = "AD_PS1>";
	private String m_secondaryPrompt = "";
	private List<String> m_postLoginCommands = new ArrayList<String>();
	private long m_sendCommandSleepTime = 500L;
	private long m_syncPromptTimeout = 10000L;
	private long m_syncPromptPostLoginTimeout = 20000L;
	private int m_maxLineSize = 1000;
	private int m_readerThreadBufferSize = 4096;
	private long m_injectionRunCommandTimeout = 30000L;
	/**
	 * The default depends on the java.io.tmpdir system property of the running JVM.
	 */
	private String m_localTempFolder = System.getProperty("java.io.tmpdir");
	private String m_unixRemoteInjectFolder = "/tmp";
	/**
	 * Holds the ConfigUtils.HOST_NAME_VARIABLE placeholder, which getWindowsRemoteInjectFolder
	 * replaces per host; a value read from the XML may contain it too.
	 */
	private String m_windowsRemoteInjectFolder = "c:\\tmp\\" + ConfigUtils.HOST_NAME_VARIABLE;

	private int m_sshPort = 22;
	private long m_sshConnectionTimeout = 30000L;
	private long m_sshPostLoginTimeout = 20000L;
	private String m_sshLoggerLevel = "OFF";
	private String m_sshTerminalTerm = "dumb";
	private int m_sshTerminalCols = 1000;
	private int m_sshTerminalRows = 24;

	private int m_telnetPort = 23;
	private long m_telnetConnectionTimeout = 30000L;
	private long m_telnetSoTimeout = 60000L;
	private String m_telnetLoginPrompt = "login:";
	private String m_telnetPasswordPrompt = "assword:";
	private long m_telnetLoginTimeout = 15000L;
	private long m_telnetPasswordTimeout = 15000L;
	private long m_telnetPostLoginTimeout = 5000L;
	private int m_telnetPostLoginRetries = 3;

	private int m_ftpPort = 21;

	private int m_lblReadBufferSize = 4096;
	private int m_lblWriteBufferSize = 4096;
	private int m_lblInjectionBufferSize = 20;
	private long m_lblSleepInterval = 100L;
	private long m_lblDecodeTimeout = 60000L;
	private boolean m_lblEnableCleanup = true;

	/**
	 * @param path the file name, or the registry location when isFromRegistry is true
	 * @param isFromRegistry whether path is a registry location
	 */
	public SessionConfig(String path, boolean isFromRegistry)
	{
		// Defaults must be in place before load, since load replaces a list only when its element
		// exists.
		setDefaultLists();
		try
		{
			// Either loader may throw, and so may load; any exception, including a
			// ConfigurationException from a badly typed value, is caught below.
			Element root = isFromRegistry ? I3Util.loadElementFromRegistry(path, ROOT_ELEMENT)
				: XMLUtils.loadElementFromFile(path);
			load(root);
		}
		catch (Exception e)
		{
			// The failure is only logged. Values that load applied before the failing element keep
			// the file's values, and everything after keeps its default, so the object may mix
			// both.
			ADLogger.sharedlogger.log(Level.WARNING, ADLogger.NO_RESOURCE,
				"Unable to load session configuration from " + path + ". Using the defaults", null, e);
		}
	}

	/**
	 * Builds the configuration from an already loaded root element.
	 */
	public SessionConfig(Element root) throws ConfigurationException
	{
		// Unlike the other constructor, failures propagate here: a null root or a value of the
		// wrong type throws ConfigurationException.
		setDefaultLists();
		load(root);
	}

	private void setDefaultLists()
	{
		// Built-in sessions: unix tries SSH (secured) and then Telnet (unsecured); windows tries
		// CPPSession (secured).
		List<Protocol> unix = new ArrayList<Protocol>();
		unix.add(new Protocol(SESSION_PACKAGE + "SSHSession", true));
		unix.add(new Protocol(SESSION_PACKAGE + "TelnetSession", false));
		m_sessions.put("unix", unix);
		List<Protocol> windows = new ArrayList<Protocol>();
		windows.add(new Protocol(SESSION_PACKAGE + "CPPSession", true));
		m_sessions.put("windows", windows);

		// Built-in injectors for ssh are sftp, scp and lbl, all secured; cpp gets cpp, secured.
		m_injectors.put("ssh", injectors(new String[] {FileInjectorFactory.INJECTOR_TYPE_SFTP,
			FileInjectorFactory.INJECTOR_TYPE_SCP, FileInjectorFactory.INJECTOR_TYPE_LBL}, true));
		// Telnet mixes flags, so its list is built in two parts: unsecured ftp first, then secured
		// lbl appended after it, keeping that try order.
		List<Protocol> telnet = injectors(new String[] {FileInjectorFactory.INJECTOR_TYPE_FTP}, false);
		telnet.addAll(injectors(new String[] {FileInjectorFactory.INJECTOR_TYPE_LBL}, true));
		m_injectors.put("telnet", telnet);
		m_injectors.put("cpp", injectors(new String[] {FileInjectorFactory.INJECTOR_TYPE_CPP}, true));
	}

	/**
	 * Turns injector type names into class names through FileInjectorFactory, keeping array order
	 * and giving every entry the same secured flag.
	 */
	private static List<Protocol> injectors(String[] types, boolean secured)
	{
		List<Protocol> list = new ArrayList<Protocol>();
		for (int i = 0; i < types.length; i++)
		{
			list.add(new Protocol(FileInjectorFactory.getInjectorClassName(types[i]), secured));
		}
		return list;
	}

	private void load(Element root) throws ConfigurationException
	{
		// A missing root, for example a registry location without the element, is a
		// ConfigurationException rather than a silent fallback.
		if (root == null)
		{
			throw new ConfigurationException("No " + ROOT_ELEMENT + " element");
		}
		// general may be null; ConfigUtils then returns each default, so an absent section changes
		// nothing.
		Element general = root.getChild("general");
		m_encoding = ConfigUtils.getStringValue(general, "encoding", m_encoding);
		m_primaryPrompt = ConfigUtils.getStringValue(general, "primaryPrompt", m_primaryPrompt);
		m_secondaryPrompt = ConfigUtils.getStringValue(general, "secondaryPrompt", m_secondaryPrompt);
		m_sendCommandSleepTime = ConfigUtils.getLongValue(general, "sendCommandSleepTime", m_sendCommandSleepTime);
		m_syncPromptTimeout = ConfigUtils.getLongValue(general, "syncPromptTimeout", m_syncPromptTimeout);
		m_syncPromptPostLoginTimeout = ConfigUtils.getLongValue(general, "syncPromptPostLoginTimeout", m_syncPromptPostLoginTimeout);
		m_maxLineSize = ConfigUtils.getIntValue(general, "maxLineSize", m_maxLineSize);
		m_readerThreadBufferSize = ConfigUtils.getIntValue(general, "readerThreadBufferSize", m_readerThreadBufferSize);
		m_injectionRunCommandTimeout = ConfigUtils.getLongValue(general, "injectionRunCommandTimeout", m_injectionRunCommandTimeout);
		m_localTempFolder = ConfigUtils.getStringValue(general, "localTempFolder", m_localTempFolder);
		m_unixRemoteInjectFolder = ConfigUtils.getStringValue(general, "unixRemoteInjectFolder", m_unixRemoteInjectFolder);
		m_windowsRemoteInjectFolder = ConfigUtils.getStringValue(general, "windowsRemoteInjectFolder", m_windowsRemoteInjectFolder);
		// When the element exists, postLoginCommands is replaced as a whole by whatever list
		// XMLUtils returns; otherwise the default empty list stays.
		if (general != null && general.getChild("postLoginCommands") != null)
		{
			m_postLoginCommands = XMLUtils.getChildrenTextList(general.getChild("postLoginCommands"), "command");
		}

		Element sessions = root.getChild("sessions");
		if (sessions != null)
		{
			// Clearing first makes a sessions element replace the defaults rather than merge with
			// them. An OS type the file does not list then has no sessions, and lookups for it
			// return an empty list.
			m_sessions.clear();
			readProtocols(sessions, "os", "session", "class", m_sessions);
		}
		Element injectors = root.getChild("injectors");
		if (injectors != null)
		{
			// Same replace-not-merge rule for injectors: a session type missing from the file gets
			// no injectors.
			m_injectors.clear();
			readProtocols(injectors, "session", "injector", "type", m_injectors);
		}

		// The ssh, telnet, ftp and lbl sections follow the same rule as general: a missing section
		// or child keeps the default, and text that is not a number throws ConfigurationException.
		Element ssh = root.getChild("ssh");
		m_sshPort = ConfigUtils.getIntValue(ssh, "port", m_sshPort);
		m_sshConnectionTimeout = ConfigUtils.getLongValue(ssh, "connectionTimeout", m_sshConnectionTimeout);
		m_sshPostLoginTimeout = ConfigUtils.getLongValue(ssh, "postLoginTimeout", m_sshPostLoginTimeout);
		m_sshLoggerLevel = ConfigUtils.getStringValue(ssh, "loggerLevel", m_sshLoggerLevel);
		m_sshTerminalTerm = ConfigUtils.getStringValue(ssh, "terminalTerm", m_sshTerminalTerm);
		m_sshTerminalCols = ConfigUtils.getIntValue(ssh, "terminalCols", m_sshTerminalCols);
		m_sshTerminalRows = ConfigUtils.getIntValue(ssh, "terminalRows", m_sshTerminalRows);

		Element telnet = root.getChild("telnet");
		m_telnetPort = ConfigUtils.getIntValue(telnet, "port", m_telnetPort);
		m_telnetConnectionTimeout = ConfigUtils.getLongValue(telnet, "connectionTimeout", m_telnetConnectionTimeout);
		m_telnetSoTimeout = ConfigUtils.getLongValue(telnet, "soTimeout", m_telnetSoTimeout);
		m_telnetLoginPrompt = ConfigUtils.getStringValue(telnet, "loginPrompt", m_telnetLoginPrompt);
		m_telnetPasswordPrompt = ConfigUtils.getStringValue(telnet, "passwordPrompt", m_telnetPasswordPrompt);
		m_telnetLoginTimeout = ConfigUtils.getLongValue(telnet, "loginTimeout", m_telnetLoginTimeout);
		m_telnetPasswordTimeout = ConfigUtils.getLongValue(telnet, "passwordTimeout", m_telnetPasswordTimeout);
		m_telnetPostLoginTimeout = ConfigUtils.getLongValue(telnet, "postLoginTimeout", m_telnetPostLoginTimeout);
		m_telnetPostLoginRetries = ConfigUtils.getIntValue(telnet, "postLoginRetries", m_telnetPostLoginRetries);

		m_ftpPort = ConfigUtils.getIntValue(root.getChild("ftp"), "port", m_ftpPort);

		Element lbl = root.getChild("lbl");
		m_lblReadBufferSize = ConfigUtils.getIntValue(lbl, "readBufferSize", m_lblReadBufferSize);
		m_lblWriteBufferSize = ConfigUtils.getIntValue(lbl, "writeBufferSize", m_lblWriteBufferSize);
		m_lblInjectionBufferSize = ConfigUtils.getIntValue(lbl, "injectionBufferSize", m_lblInjectionBufferSize);
		m_lblSleepInterval = ConfigUtils.getLongValue(lbl, "sleepInterval", m_lblSleepInterval);
		m_lblDecodeTimeout = ConfigUtils.getLongValue(lbl, "decodeTimeout", m_lblDecodeTimeout);
		// enableCleanup accepts only true or false, in any letter case; other text throws
		// ConfigurationException.
		m_lblEnableCleanup = ConfigUtils.getBooleanValue(lbl, "enableCleanup", m_lblEnableCleanup);
	}

	/**
	 * Reads groups like &lt;os type="unix"&gt;&lt;session class="..." secured="true"/&gt;&lt;/os&gt;. An injector
	 * is named by its type (ftp, scp, sftp, lbl, cpp) and stored by class name.
	 */
	@SuppressWarnings("unchecked")
	private static void readProtocols(Element parent, String groupName, String itemName, String itemAttribute,
		Map<String, List<Protocol>> target)
	{
		// Each group element becomes one map entry; a later group whose type matches an earlier
		// one, ignoring case, replaces it.
		for (Iterator<Element> groups = parent.getChildren(groupName).iterator(); groups.hasNext();)
		{
			Element group = groups.next();
			List<Protocol> protocols = new ArrayList<Protocol>();
			for (Iterator<Element> items = group.getChildren(itemName).iterator(); items.hasNext();)
			{
				Element item = items.next();
				String name = item.getAttributeValue(itemAttribute);
				// An item without the naming attribute is skipped, not reported.
				if (name == null)
				{
					continue;
				}
				// Injector items are named by type and converted here, so both maps hold class
				// names, which filter compares with the cached class name.
				if (itemAttribute.equals("type"))
				{
					name = FileInjectorFactory.getInjectorClassName(name);
				}
				// secured is true only for the text true in any letter case; a missing or other
				// value counts as unsecured.
				boolean secured = "true".equalsIgnoreCase(item.getAttributeValue("secured"));
				protocols.add(new Protocol(name, secured));
			}
			// Keys are lowercased so lookups ignore case; a group without a type attribute is
			// stored under the key "null" through String.valueOf.
			target.put(String.valueOf(group.getAttributeValue("type")).toLowerCase(), protocols);
		}
	}

	/**
	 * @return os type -> sessions to try, as configured
	 */
	public Map<String, List<Protocol>> getAvailableSessions()
	{
		// Returns the live map, not a copy, so changes made by a caller affect later lookups.
		return m_sessions;
	}

	/**
	 * Session classes to try for the OS type, secured ones only when enforceSecuredSession. The
	 * session that worked last time for the host comes first.
	 */
	public List<String> getAvailableSessions(String hostOSType, Integer serverId, String hostName,
		boolean enforceSecuredSession)
	{
		// String.valueOf turns a null OS type into "null", which matches only a group stored under
		// that key. An unknown type gives null here, and filter then returns an empty list.
		List<Protocol> protocols = m_sessions.get(String.valueOf(hostOSType).toLowerCase());
		String cached = HostsTransportCache.getSessionFromCache(serverId, hostName);
		return filter(protocols, enforceSecuredSession, cached);
	}

	/**
	 * Injector classes to try for the session type, secured ones only when enforceSecuredSession.
	 * The injector that worked last time for the host comes first.
	 */
	public List<String> getAvailableFileInjectors(String sessionType, Integer serverId, String hostName,
		boolean enforceSecuredSession)
	{
		List<Protocol> protocols = m_injectors.get(String.valueOf(sessionType).toLowerCase());
		// The cached injector only reorders the list: it is never added when the configuration or
		// the secured filter leaves it out.
		String cached = HostsTransportCache.getFileInjectorFromCache(serverId, hostName);
		return filter(protocols, enforceSecuredSession, cached);
	}

	/**
	 * Keeps configured order, except that an entry equal to first moves to the front. Example:
	 * sftp, scp, lbl with first set to the scp class gives scp, sftp, lbl. With securedOnly and
	 * the telnet defaults, ftp is dropped and only lbl remains. A null first matches nothing.
	 */
	private static List<String> filter(List<Protocol> protocols, boolean securedOnly, String first)
	{
		List<String> result = new ArrayList<String>();
		if (protocols == null)
		{
			return result;
		}
		for (int i = 0; i < protocols.size(); i++)
		{
			Protocol protocol = protocols.get(i);
			if (securedOnly && !protocol.isSecured())
			{
				continue;
			}
			if (protocol.getProtocolClassName().equals(first))
			{
				// Inserting at 0 puts the cached class ahead of the entries already added,
				// whatever its configured position.
				result.add(0, first);
			}
			else
			{
				result.add(protocol.getProtocolClassName());
			}
		}
		return result;
	}

	public String getEncoding()
	{
		return m_encoding;
	}

	public String getPrimaryPrompt()
	{
		return m_primaryPrompt;
	}

	public String getSecondaryPrompt()
	{
		return m_secondaryPrompt;
	}

	public List<String> getPostLoginCommands()
	{
		// Returns the internal list, so callers share it with this object.
		return m_postLoginCommands;
	}

	public long getSendCommandSleepTime()
	{
		return m_sendCommandSleepTime;
	}

	public long getSyncPromptTimeout()
	{
		return m_syncPromptTimeout;
	}

	public long getSyncPromptPostLoginTimeout()
	{
		return m_syncPromptPostLoginTimeout;
	}

	public int getMaxLineSize()
	{
		return m_maxLineSize;
	}

	public int getReaderThreadBufferSize()
	{
		return m_readerThreadBufferSize;
	}

	public long getInjectionRunCommandTimeout()
	{
		return m_injectionRunCommandTimeout;
	}

	public String getLocalTempFolder()
	{
		return m_localTempFolder;
	}

	public String getUnixRemoteInjectFolder()
	{
		return m_unixRemoteInjectFolder;
	}

	public String getWindowsRemoteInjectFolder(String hostName)
	{
		// Example: with the default folder and host srv1 the result is c:\tmp\srv1; a null host
		// name leaves the placeholder in place.
		return ConfigUtils.replaceHostNameVariable(m_windowsRemoteInjectFolder, hostName);
	}

	public int getSSHPort()
	{
		return m_sshPort;
	}

	public long getSSHConnectionTimeout()
	{
		return m_sshConnectionTimeout;
	}

	public long getSSHPostLoginTimeout()
	{
		return m_sshPostLoginTimeout;
	}

	public String getSSHLoggerLevel()
	{
		return m_sshLoggerLevel;
	}

	public String getSSHTerminalTerm()
	{
		return m_sshTerminalTerm;
	}

	public int getSSHTerminalCols()
	{
		return m_sshTerminalCols;
	}

	public int getSSHTerminalRows()
	{
		return m_sshTerminalRows;
	}

	public int getTelnetPort()
	{
		return m_telnetPort;
	}

	public long getTelnetConnectionTimeout()
	{
		return m_telnetConnectionTimeout;
	}

	public long getTelnetSoTimeout()
	{
		return m_telnetSoTimeout;
	}

	public String getTelnetLoginPrompt()
	{
		return m_telnetLoginPrompt;
	}

	public String getTelnetPasswordPrompt()
	{
		return m_telnetPasswordPrompt;
	}

	public long getTelnetLoginTimeout()
	{
		return m_telnetLoginTimeout;
	}

	public long getTelnetPasswordTimeout()
	{
		return m_telnetPasswordTimeout;
	}

	public long getTelnetPostLoginTimeout()
	{
		return m_telnetPostLoginTimeout;
	}

	public int getTelnetPoslLoginRetries()
	{
		return m_telnetPostLoginRetries;
	}

	public int getFtpPort()
	{
		return m_ftpPort;
	}

	public int getLBLReadBufferSize()
	{
		return m_lblReadBufferSize;
	}

	public int getLBLWriteBufferSize()
	{
		return m_lblWriteBufferSize;
	}

	public int getLBLInjectionBufferSize()
	{
		return m_lblInjectionBufferSize;
	}

	public long getLBLSleepInterval()
	{
		return m_lblSleepInterval;
	}

	public long getLBLdecodeTimeout()
	{
		return m_lblDecodeTimeout;
	}

	public boolean getLBLenableCleanup()
	{
		return m_lblEnableCleanup;
	}

	public String toString()
	{
		// The temp folder is shown as an absolute path, so a relative configured value appears
		// resolved against the working directory.
		return "SessionConfig sessions: " + m_sessions + " injectors: " + m_injectors + " local temp folder: "
			+ new File(m_localTempFolder).getAbsolutePath();
	}
}
