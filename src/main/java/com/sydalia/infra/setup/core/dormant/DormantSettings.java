/*
 * Captures what is needed to reuse a template listener: the main server version, the proxy address
 * and port, and the recorded package folders. It is built in one of three ways: from a live proxy,
 * from the settings file in the working directory, or from the settings child of a request. save
 * writes it back out. DormantInstall compares its main version with the current one and asks it to
 * update packages on the newly installed server.
 */
package com.sydalia.infra.setup.core.dormant;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.Element;

public class DormantSettings
{
	private static String FILE_NAME = "template-listener.xml"; 
	private static final String ROOT_NAME = "settings";
	
	private static String PARAMETER_MAIN_VERSION = "main-version";
	private static String PARAMETER_PROXY_ADDRESS = "proxy-address";
	private static String PARAMETER_PROXY_PORT = "proxy-port";
	
	private String m_proxyAddress;
	private int m_proxyPort;
	private UpdateVersion m_mainVersion;
	private DormantPackages m_packages = new DormantPackages();
	
	
	// Copy from existing proxy
	public DormantSettings(DbProxy proxy) throws PssInternalException
	{
		m_proxyAddress = proxy.getFullName();
		m_proxyPort = proxy.getPort();
		// The version is captured when the object is created. The package map starts empty until
		// addFile is called.
		m_mainVersion = new ServersVersions().getMainServerVersion();
	}

	// Based on file
	public DormantSettings() throws PssInternalException
	{
		// Reads the file by bare name, that is, from the working directory.
		XmlBuilder xml = new XmlBuilder(DormantSettings.FILE_NAME);
		Element root = xml.getRoot();
		load(root);
	}

	// Based on request
	public DormantSettings(Element request) throws PssInternalException
	{
		request = request.getChild(DormantSettings.ROOT_NAME);
		load(request);
	}

	private void load(Element root) throws PssInternalException
	{
		// The packages parameter is read last. If it is absent, DormantPackages leaves an empty
		// map.
		Parameters parameters = new Parameters(root,false);
		
		String mainVersion = parameters.getParameterValue(DormantSettings.PARAMETER_MAIN_VERSION,true);
		m_mainVersion = new UpdateVersion(mainVersion);
		
		m_proxyAddress = parameters.getParameterValue(DormantSettings.PARAMETER_PROXY_ADDRESS,true);
		m_proxyPort = parameters.getParameterValueAsInteger(DormantSettings.PARAMETER_PROXY_PORT,true);
		m_packages = new DormantPackages(parameters);
	}


	public void save(String folder) throws PssInternalException
	{
		XmlPrinter printer = new XmlPrinter(toXml());
		// Writes to folder/template-listener.xml. The no-argument constructor reads the bare file
		// name, so it finds this output only when folder resolves to the working directory.
		printer.print(folder + "/" + FILE_NAME);
	}
	
	private Element toXml() throws PssInternalException
	{
		Parameters parameters = new Parameters();
		
		parameters.setParameter(DormantSettings.PARAMETER_MAIN_VERSION,m_mainVersion.toString());
		parameters.setParameter(DormantSettings.PARAMETER_PROXY_ADDRESS,m_proxyAddress);
		parameters.setParameter(DormantSettings.PARAMETER_PROXY_PORT,m_proxyPort);
		// The packages complex parameter sits beside the scalar values, where load reads it back
		// through DormantPackages(parameters).
		parameters.setParameter(m_packages.toParameter());
		
		return parameters.toXml();
	}
	

	public void addFile(File file) throws PssInternalException
	{
		m_packages.addFile(file);
	}

	public String getProxyAddress() {
		return m_proxyAddress;
	}

	public int getProxyPort() {
		return m_proxyPort;
	}

	public Element getAllFile() throws PssInternalException
	{
		XmlBuilder xml = new XmlBuilder(DormantSettings.FILE_NAME);
		Element existingFile = xml.getRoot();
		// Detached and renamed to settings so the root can be placed inside a request, where the
		// request constructor looks for that child.
		existingFile.detach();
		existingFile.setName(DormantSettings.ROOT_NAME);
		return existingFile;		
	}

	public UpdateVersion getMainVersion() {
		return m_mainVersion;
	}

	public void handlePackagesVersions(DbServer server) throws PssInternalException
	{
		// Delegates to the package map. Only packages recorded through addFile or loaded settings
		// are checked.
		m_packages.handlePackagesVersions(server);
	}
	

}
