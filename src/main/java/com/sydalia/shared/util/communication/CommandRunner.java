package com.sydalia.shared.util.communication;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.MessageParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.os.LocalOsDetailsPlain;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * run command line commands and do housekeeping of the command line and command
 * line data from the entries
 */
public class CommandRunner {
	private static final String ARG = "arg";

	private String[] m_cmdArray = null;
	private String[] m_envArray = null;

	private String m_product;
	private String m_msgCode; // service id from header - for logging
	private String m_clientAddress; // for logging
	private String m_workingFolder;
	private String m_cleanCommand;

	/**
	 * Constructor. collects command line data from entry
	 * 
	 * 
	 * @param cmdConfig
	 *            See Local Config file
	 * @param product
	 *            which product wants to run the command
	 * @param theMsgCode
	 *            service id, for client tracing
	 * @param theClientAddress
	 *            for client tracing. Using null is allowed
	 * @param workingFolder
	 *            folder for running the command. if null, will use root folder.
	 */
	public CommandRunner(Element cmdConfig, String product, String theMsgCode, String theClientAddress,
			String workingFolder) throws PssInternalException {

		m_msgCode = theMsgCode;
		m_clientAddress = theClientAddress;
		m_product = product;

		if (workingFolder == null) {
			m_workingFolder = CommunicationRootFolder.getRootFolder();
		} else {
			m_workingFolder = workingFolder;
		}

		collectCmdLine(cmdConfig);
		collectEnvironment(cmdConfig);
		// Runs before combineArrays prepends variable settings and wraps the line in a shell, so
		// it checks only the bare "./command".
		securityCheck(m_cmdArray[0]);
		combineArrays();
	}

	private void collectCmdLine(Element cmdConfig) throws CommunicationException {
		String osTagName = getCmdLineTag(cmdConfig);
		Element os = cmdConfig.getChild(osTagName);
		if (os == null) {
			throw new CommunicationException("missing " + osTagName + " in entries file for service id " + m_msgCode);
		}
		Element cmdlineElement = os.getChild("command");
		List<?> argList = os.getChildren(ARG);

		StringBuilder cleanCommand = new StringBuilder();

		m_cmdArray = new String[argList.size() + 1];
		// The command is taken relative to the working folder. For example, "run.sh" becomes
		// "./run.sh" on Unix.
		m_cmdArray[0] = "." + File.separator + cmdlineElement.getText();
		cleanCommand.append(m_cmdArray[0]);

		Iterator<?> iter = argList.iterator();
		for (int i = 1; i < m_cmdArray.length; i++) {
			Element e = (Element) iter.next();
			m_cmdArray[i] = e.getText();
			cleanCommand.append(" " + m_cmdArray[i]);
		}
		m_cleanCommand = cleanCommand.toString();

	}

	public String getCleanCommand() {
		return m_cleanCommand;
	}

	private void collectEnvironment(Element cmdConfig) {
		Element envElement = cmdConfig.getChild("env");
		if (envElement == null) {
			return;
		}

		List<?> varsList = envElement.getChildren();
		m_envArray = new String[varsList.size()];
		Iterator<?> iter = varsList.iterator();

		for (int i = 0; i < m_envArray.length; i++) {
			Element e = (Element) iter.next();
			String name = e.getChild("name").getText();
			String value = e.getChild("value").getText();

			// Each variable becomes a name=value pair, for example "I3_XML_LEN=120".
			m_envArray[i] = name + "=" + value;
		}
	}

	private void securityCheck(String cmd) throws CommunicationException {
		// Any occurrence of ".." is rejected, even one inside a file name such as "a..b".
		if (cmd.indexOf("..") != -1) {
			throw new CommunicationException("security restriction: use of '..' in command line in disallowed");
		}

		if (!new File(m_workingFolder + File.separator + cmd).exists()) {
			throw new CommunicationException("cmdline file not found: " + m_cmdArray[0]);
		}
	}

	/**
	 * Returns a's items followed by one string: b joined with spaces plus "2>&1", which merges
	 * stderr into stdout. For example, {"/bin/ksh","-c"} and {"./run.sh","x"} give
	 * {"/bin/ksh","-c","./run.sh x 2>&1"}.
	 */
	private String[] specialJoinArray(String[] a, String[] b) {
		String all = "";
		String[] ret = new String[a.length + 1];
		int curr = 0;

		for (int i = 0; i < a.length; i++) {
			all = all + "\"" + a[i] + "\" ";
			ret[curr++] = a[i];
		}

		String run = "";
		for (int i = 0; i < b.length; i++) {
			run = run + b[i] + " ";
		}
		run = run + "2>&1";
		ret[curr++] = run;
		all = all + "\"" + run + "\"";

		new CommunicationLogger(m_product).logFine(m_msgCode, m_clientAddress, "running command: " + all);
		return ret;
	}

	private void combineArrays() throws PssInternalException {
		String shell;
		String shellSwitch;
		String varSet;
		String cmdSep;

		if (new LocalOsDetails().isWindowsMachine()) {
			String folder = System.getenv("windir");
			shell = folder + "\\system32\\cmd.exe";
			shellSwitch = "/c";
			varSet = "set ";
			cmdSep = "&";

		} else {
			shell = "/bin/ksh";
			shellSwitch = "-c";
			varSet = "export ";
			cmdSep = ";";
		}

		if (m_envArray != null) {
			// Each setting is prepended, so later variables come first. For example, A=1 then B=2
			// on Unix give "export B=2;export A=1;./run.sh".
			for (int i = 0; i < m_envArray.length; i++) {
				String set = varSet + m_envArray[i] + cmdSep;
				m_cmdArray[0] = set + m_cmdArray[0];
			}
		}

		// enclose m_cmdArray in a shell invocation: <shell> <switch> "...."
		String[] newArray = new String[2];
		newArray[0] = shell;
		newArray[1] = shellSwitch;

		// From here m_cmdArray always holds exactly three items: shell, switch and the full
		// command line.
		m_cmdArray = specialJoinArray(newArray, m_cmdArray);
	}

	/**
	 * 
	 * @return command (entry) after transforming paths and merging with args
	 * @throws CommunicationException
	 */
	public String getCommand() throws CommunicationException {
		String ret = "";
		for (int i = 0; i < m_cmdArray.length; i++) {
			// Display form only. The third item is quoted, for example: /bin/ksh -c "./run.sh x
			// 2>&1 ".
			if (i == 2) {
				ret = ret + "\"";
			}
			ret = ret + m_cmdArray[i] + " ";
		}
		ret = ret + "\"";

		return ret;
	}

	/**
	 * Run the command
	 * 
	 * @param is
	 *            input stream
	 * @return output of the command
	 * @throws PssInternalException
	 */
	public InputStream runCommand(InputStream is) throws PssInternalException {
		Runtime rt = Runtime.getRuntime();
		Process process;
		try {
			process = rt.exec(m_cmdArray, null, new File(m_workingFolder));
		} catch (Exception e) {
			throw new InfraException(e, "error running command");
		}

		InputStream returnIs = new BufferedInputStream(process.getInputStream());
		BufferedOutputStream processIs = new BufferedOutputStream(process.getOutputStream());
		int i;
		try {
			byte[] buff = new byte[64000];
			// All input is written to stdin and stdin is closed before the output stream is
			// returned. If the command stops reading early, the resulting IOException is only
			// logged.
			while ((i = is.read(buff)) != -1) {
				processIs.write(buff, 0, i);
			}
			processIs.close();
		} catch (IOException e) {
			new CommunicationLogger(m_product).logFine("Command line for msgcode (" + m_msgCode
					+ ") did not read all input from stdin. Continue to run command anyway", e);
		}

		// ignoring error messages
		try {
			// stderr is closed unread. Because of "2>&1", error text arrives in the returned
			// stream instead.
			process.getErrorStream().close();
		} catch (Exception e) {
			new CommunicationLogger(m_product).logFine("error closing error stream", e);
		}

		return returnIs;
	}

	private String getCmdLineTag(Element elem) {
		// A plain "cmdline" element takes precedence over the OS-specific tags.
		if (elem == null) {
			return "cmdline";
		} else if (elem.getChild("cmdline") != null) {
			return "cmdline";
		} else if (LocalOsDetailsPlain.isWindows()) {
			return "win-cmdline";
		} else {
			return "unix-cmdline";
		}
	}

	/**
	 * invoke the command line handler directly - not via proxy.
	 * 
	 * @param rawDataIn
	 *            not used; the command gets a fixed dummy stdin
	 * @param serviceID
	 *            service id - will find cmdline parms
	 * @param i3XmlLen
	 *            will insert to env I3_XML_LEN. If null - skip.
	 * @return output of the command
	 * @throws PssInternalException
	 */
	public static InputStream runLocal(String rawDataIn, String serviceID, Integer i3XmlLen) throws PssInternalException {
		// rawDataIn is ignored, and the command's stdin is the fixed text "dummy".
		InputStream is = new EnhancedString("dummy").getInputStream();
		return runLocal(is, serviceID, i3XmlLen);

	}

	/**
	 * invoke the command line handler directly - not via proxy.
	 * 
	 * @param is
	 *            stdin data
	 * @param serviceID
	 *            service id - will find cmdline parms
	 * @param i3XmlLen
	 *            will insert to env I3_XML_LEN. If null - skip.
	 * @return output of the command
	 * @throws PssInternalException
	 */
	public static InputStream runLocal(InputStream is, String serviceID, Integer i3XmlLen) throws PssInternalException {
		MessageParms parms = new MessageParms(serviceID);
		String action = parms.getAction();
		if (!action.equals("CMD")) {
			throw new InfraException(null, "Internal error - cmd not found for service id (" + serviceID + ")");
		}
		Element cmdXml = parms.getCmdParms();
		addI3XmlLen(cmdXml, i3XmlLen);
		// Product is "IN", client address is "local", and a null folder means the root folder.
		CommandRunner runner = new CommandRunner(cmdXml, "IN", serviceID, "local", null);
		return runner.runCommand(is);
	}

	private static void addI3XmlLen(Element cmdXml, Integer i3XmlLen) throws PssInternalException {
		if (i3XmlLen == null) {
			return;
		}
		Element env = cmdXml.getChild("env");
		if (env == null) {
			env = new Element("env");
			cmdXml.addContent(env);
		}
		Element var = new Element("var");
		Element name = new Element("name");
		name.setText("I3_XML_LEN");
		var.addContent(name);

		Element value = new Element("value");
		value.setText(new Integer(i3XmlLen).toString());
		var.addContent(value);

		// Appended after existing variables. Since combineArrays prepends in order, it ends up
		// first on the shell line.
		env.addContent(var);
	}

}
