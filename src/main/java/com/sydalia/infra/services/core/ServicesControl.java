/*
 * Reinstalls local services so that they pick up the current logon settings, by running
 * psin_infra.exe and per-service executables or scripts. getServices parses psin_infra's
 * list-internal output into ServiceData records. reinstallServices walks those records, and
 * reinstallService routes each one to the DB or the general path based on its init file.
 * runCommand treats any non-empty output as failure unless it contains an expected text. If one
 * reinstall fails, the setup authentication is reset to local system, that service is reinstalled
 * again and the error is rethrown, so later services are not processed.
 */
package com.sydalia.infra.services.core;

import com.sydalia.infra.services.ServicesLogger;
import com.sydalia.infra.setup.core.server.ServiceAuthenticationMode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.LinkedList;

import org.jdom.Element;

public class ServicesControl {

	public static final String PSIN_INFRA = "infra\\bin\\psin_infra.exe";
	public static final String SEPARATOR = " - ";

	public void reinstallServices() throws PssInternalException {
		LinkedList<ServiceData> servicesData = getServices();

		for (ServiceData serviceData : servicesData) {
			String serviceName = serviceData.getServiceName();
			String serviceInitFile = serviceData.getServiceInitFile();
			try {
				this.reinstallService(serviceName, serviceInitFile);
			} catch (PssInternalException e) {
				// On failure, setup.xml is first switched to local system before the same service
				// is reinstalled a second time. The original error still propagates and ends the
				// loop.
				this.rollbackToLocalSystem();
				this.reinstallService(serviceName, serviceInitFile);
				throw e;
			}
		}
	}

	private void rollbackToLocalSystem() throws PssInternalException {
		// Builds a LOCAL_SYSTEM setting with empty user and domain and an encrypted empty
		// password, then writes it into infra/setup.xml. Parsing the element back keeps user,
		// domain and password only if the mode text is "user".
		Element authentication = new ServiceConfiguration(ServiceAuthenticationMode.LOCAL_SYSTEM.toString(), "",
				new I3Encrypt().encrypt(""), "").toXml();
		ServiceConfiguration serviceConfiguration = new ServiceConfiguration(authentication);
		serviceConfiguration.updateServiceAuthentication();
	}

	/**
	 * Returns the services listed by psin_infra, each with its init file and
	 * start name.
	 * 
	 * @return a list of {@link ServiceData}, one per listed service.
	 */
	public LinkedList<ServiceData> getServices() throws PssInternalException {
		try {
			boolean firstRead = true;
			LinkedList<ServiceData> servicesData = new LinkedList<ServiceData>();
			String line = null;
			String command = null;
			int index;

			command = PSIN_INFRA + " -multi-service " + "list-internal";
			ServicesLogger.getLogger().fine("Running command: " + command);

			CommandDynamicBufferStdHandles cmd = new CommandDynamicBufferStdHandles(command);

			cmd.run();
			StringReader reader = new StringReader(cmd.getAllResult());
			BufferedReader br = new BufferedReader(reader);
			while ((line = br.readLine()) != null) {

				// Blank lines are skipped, except when a blank line comes first; that line then
				// fails the separator check below.
				if (line.equals("") && firstRead == false) {
					continue;
				}

				// Each line must read name - initFile - startName. For example, "a - b_init.xml -
				// c" gives name a, init file b_init.xml and start name c. Only the first separator
				// is checked here; with just one separator, the second substring throws, and the
				// catch wraps that.
				index = line.indexOf(SEPARATOR);
				if (index == -1) {
					InfraException e = new InfraException(17705, "invalid output");
					e.setParameter("output", line);
					throw e;
				}

				String serviceName = line.substring(0, line.indexOf(SEPARATOR));
				line = line.substring(line.indexOf(SEPARATOR) + SEPARATOR.length());

				String serviceInitFile = line.substring(0, line.indexOf(SEPARATOR));
				line = line.substring(line.indexOf(SEPARATOR) + SEPARATOR.length());

				// The start name is everything after the second separator, so it may itself
				// contain " - ".
				String serviceStartName = line;

				servicesData.add(new ServiceData(serviceName, serviceInitFile, serviceStartName));

				firstRead = false;
			}

			return servicesData;
		} catch (Exception e) {
			// Every failure, including the 17705 thrown above, is wrapped here; 17706 is applied
			// only if no error number is already set.
			InfraException infraException = new InfraException(e, "get service list failed");
			infraException.setErrorNumberIfNotSet(17706);
			throw infraException;
		}

	}

	/**
	 * Reinstalls a service.<br>
	 * Services whose init file is services.xml are treated as DB services, the
	 * rest fall into the "general" category.
	 */
	public void reinstallService(String serviceName, String serviceInitFile) throws PssInternalException {
		ServicesLogger.getLogger().fine("Reinstalling service " + serviceName + " " + serviceInitFile);

		if (serviceInitFile.endsWith("services.xml")) {
			this.reinstallDBService(serviceName, serviceInitFile);
		} else {
			this.reinstallGeneralService(serviceName, serviceInitFile);
		}
	}

	private void reinstallGeneralService(String serviceName, String serviceInitFile) throws PssInternalException {

		ServicesLogger.getLogger().fine("Reinstalling general service " + serviceName + " " + serviceInitFile);

		String serviceProcess;
		File process;
		// The -copy-manual-service output must contain "old service", or be empty or a bare
		// newline; otherwise runCommand throws.
		runCommand(PSIN_INFRA + " -copy-manual-service " + serviceName + " " + serviceInitFile, "old service");

		// Compute the process.

		// Derive the exe path from the init file name.
		serviceProcess = serviceInitFile.substring(0, serviceInitFile.indexOf("_init"));
		// For example, C:\app\bin\psin_x_init.xml gives C:\app\bin\psin_x.exe. The init file name
		// must contain "_init", or the substring above throws.
		serviceProcess += ".exe";
		process = new File(serviceProcess);

		// Get the local installation folder
		LocalFilesUtility localFile = new LocalFilesUtility();
		String folder = localFile.getLocalFolderAbsolutePath();

		// Adjust the path to be relative
		String relativePath = process.getPath();
		// Drops the install folder plus one separator character. For example, folder C:\app and
		// path C:\app\bin\psin_x.exe give bin\psin_x.exe, so the exe must lie under that folder.
		relativePath = relativePath.substring(folder.length() + 1, relativePath.length());

		// Services whose names start with psin_i3fp, psin_listener or psin_gui are neither stopped
		// nor started, but change-config runs for every service.
		if (this.isRestartAllowed(serviceName)) {
			runCommand(relativePath + " -o stop", null);
		}

		runCommand(relativePath + " -o change-config", null);
		if (this.isRestartAllowed(serviceName)) {
			runCommand(relativePath + " -o start", null);
		}
	}

	private void reinstallDBService(String serviceName, String serviceInitFile) throws PssInternalException {
		ServicesLogger.getLogger().fine("Reinstalling DB service " + serviceName + " " + serviceInitFile);

		// Look up the service entry in services.xml to get the script name.
		Element serviceConfig = this.getService(serviceInitFile, serviceName);
		// The update-config-file attribute names the script, which is run with -change-config and
		// the instance name.
		String serviceProcess = serviceConfig.getAttributeValue("update-config-file");
		String instanceName = serviceConfig.getAttributeValue("instance-name");

		// now we already have the script name, let's just run.
		runCommand(serviceProcess + " -change-config " + instanceName, null);

	}

	/**
	 * Finds the service element with the given name in the services file.
	 */
	private Element getService(String servicesFilePath, String serviceName) throws PssInternalException {
		Element root = (new XmlBuilder(servicesFilePath)).getRoot();
		// Every service element must carry a name attribute. The first match wins, and no match
		// raises error 17737.
		for (Element service : XMLUtility.getChildren(root, "service")) {
			if (service.getAttributeValue("name").equals(serviceName)) {
				return service;
			}
		}

		InfraException exception = new InfraException(17737, "service " + serviceName + " wasn't found in "
				+ servicesFilePath);
		exception.setParameter("service-name", serviceName);
		exception.setParameter("services-file", servicesFilePath);
		throw exception;
	}

	private boolean isRestartAllowed(String serviceName) {
		return !(serviceName.startsWith("psin_i3fp") || serviceName.startsWith("psin_listener") || serviceName
				.startsWith("psin_gui"));
	}

	/**
	 * Success means the output is null, empty or a single newline, or, when validResponse is
	 * given, that it contains that text. Any other output throws, warnings included.
	 */
	private void runCommand(String command, String validResponse) throws PssInternalException {

		ServicesLogger.getLogger().fine("Running command: " + command);

		final CommandDynamicBufferStdHandles cmd = new CommandDynamicBufferStdHandles(command);

		cmd.run();

		String result = cmd.getAllResult();

		ServicesLogger.getLogger().fine("Command result: " + result);

		if (result != null && !result.equals("") && !result.equals("\n")
				&& (validResponse == null || result.indexOf(validResponse) == -1)) {

			throw new InfraException(null, "Unable to run script: " + command + " Error description: " + result);
		}

	}
}
