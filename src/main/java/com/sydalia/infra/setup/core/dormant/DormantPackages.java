/*
 * Records, for each package file name, the folder it sat in. It later compares that folder with
 * where the distribution source now places the package, to decide what must be pushed to a server.
 * The map round-trips through a complex files parameter that holds a name and a folder attribute
 * per entry. handlePackagesVersions gathers changed packages and their partial staging files. If
 * transfers are enabled and no queued name starts with psin_ba_ or jre_, it transfers each file
 * with its .rsa companion, extracts it and restarts the server's agent.
 */
package com.sydalia.infra.setup.core.dormant;

import com.sydalia.infra.communication.ba.BasicAgent;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public class DormantPackages
{
	private static String PARAMETER_NAME = "files";
	private static String SUB_PARAMETER_NAME = "name";
	private static String SUB_PARAMETER_FOLDER = "folder";

	/**
	 * The map is keyed by bare file name, so adding a second file with the same name replaces the
	 * folder recorded earlier.
	 */
	private HashMap<String,String> m_packagesFolders = new HashMap<String,String>(); // <package-file-name, folder>
	
	
	public DormantPackages() {}

	public DormantPackages(Parameters parameters) throws PssInternalException
	{
		ComplexParameter complex = (ComplexParameter)parameters.getParameter(DormantPackages.PARAMETER_NAME,false);
		// A missing files parameter leaves the map empty, and no package is then ever queued for
		// update.
		if (complex==null)
			return;
		for (ComplexSubParameter sub : complex.getSubParameters())
		{
			String file = sub.getAttributeValue(DormantPackages.SUB_PARAMETER_NAME,true);
			String folder = sub.getAttributeValue(DormantPackages.SUB_PARAMETER_FOLDER,true);
			m_packagesFolders.put(file, folder);
		}
	}

	public ComplexParameter toParameter() throws PssInternalException
	{
		ComplexParameter parameter = new ComplexParameter(DormantPackages.PARAMETER_NAME,"");
		// This iterates a HashMap, so the order of sub-parameters in the output is not fixed.
		for (String file : m_packagesFolders.keySet())
		{
			String folder = m_packagesFolders.get(file);
			ComplexSubParameter sub = new ComplexSubParameter();
			sub.setAttribute(DormantPackages.SUB_PARAMETER_NAME,file);
			sub.setAttribute(DormantPackages.SUB_PARAMETER_FOLDER,folder);
			parameter.addSubParameter(sub);
		}
		return parameter;
	}

	private String getFileFolder(File file) throws PssInternalException
	{
		EnhancedFile enhanced = new EnhancedFile(file);
		// Only this folder name string is stored and compared. A package counts as changed exactly
		// when this name differs.
		return enhanced.getLastDirectoryName();
	}

	public void addFile(File file) throws PssInternalException
	{
		m_packagesFolders.put(file.getName(),getFileFolder(file));
	}
	
	public void handlePackagesVersions(DbServer server) throws PssInternalException
	{
		LinkedList<String> filesToUpdate = getPackagesToUpdate(server.getProxy());
		updateFiles(server,filesToUpdate);
	}
	
	private void updateFiles(DbServer server,LinkedList<String> filesToUpdate) throws CommunicationException, PssInternalException
	{
		// An empty list returns at once. When the transfer-files setting is false, changed
		// packages are skipped without any error.
		if (filesToUpdate.size()==0)
			return;
		
		SetupRegistrySettings settings = SetupRegistrySettings.getInstance();
		if (!settings.getSettingBoolean("transfer-files"))
			return;

		// Cannot update Precise packages. IF this happens, the user must create the instances base on a more recent version of the template listener
		if (containsFile(filesToUpdate,"psin_ba_") ||
			containsFile(filesToUpdate,"jre_"))
		{
			// This is raised before any transfer, so the server receives none of the queued files.
			InfraException e = new InfraException(null,"recreate template");
			e.setErrorNumber(17564);
			e.setParameter("name",server.getName());
			throw e;
		}
		
		FilesHandler handler = new FilesHandler(server);
		DistributionSource source = DistributionSource.getInstance();
		
		for (String fileName : filesToUpdate)
		{
			// Each file is fetched from the distribution source for the server's proxy. It is sent
			// together with a companion file of the same name plus .rsa, and then extracted with
			// the install event type.
			File file = source.getFile(server.getProxy(),fileName,null,true);
			handler.transferFile(file.getPath(),fileName);
			handler.transferFile(file.getPath() + ".rsa",fileName + ".rsa");
			handler.extractFile(fileName,true,null,FileExtractEventType.INSTALL);
		}
		
		// Restart the agent so that the new code will be used
		BasicAgent ba = new BasicAgent(server);
		ba.restart();
	}
	
	private boolean containsFile(LinkedList<String> filesToUpdate,String fileName)
	{
		for (String file : filesToUpdate)
		{
			// This is a prefix match, so any queued name that begins with the given text counts.
			if (file.startsWith(fileName))
				return true;
		}
		return false;
	}

	// Checks if any of the required packages needs to be updated
	private LinkedList<String> getPackagesToUpdate(DbProxy sendingProxy) throws PssInternalException
	{
		LinkedList<String> filesToUpdate = new LinkedList<String>();
		for (String fileName : m_packagesFolders.keySet())
		{
			String recordedFolder = m_packagesFolders.get(fileName);
			// Partial staging files are not compared directly. They are reached through their base
			// package in checkPartialStaging.
			if (DistributionSource.isPartialStaging(fileName))
				continue;
			addPackageToUpdate(sendingProxy,filesToUpdate,fileName,recordedFolder);
		}
		return filesToUpdate;
	}
	
	private void addPackageToUpdate(DbProxy sendingProxy,LinkedList<String> filesToUpdate,String fileName,String originalFolder) throws PssInternalException
	{
		File file = DistributionSource.getInstance().getFile(sendingProxy,fileName,null,false);
		String currentFolder = getFileFolder(file);
		// The partial staging check runs whether or not the base package itself changed.
		if (!currentFolder.equals(originalFolder))
			filesToUpdate.add(fileName);
		checkPartialStaging(sendingProxy,filesToUpdate,fileName);
	}
	
	// Check the partial staging files
	private void checkPartialStaging(DbProxy sendingProxy,LinkedList<String> filesToUpdate,String basePackageName) throws PssInternalException
	{
		DistributionSource source = DistributionSource.getInstance();
		LinkedList<File> partialsList = source.getPartialStaging(sendingProxy,basePackageName);
		for (File file : partialsList)
		{
			String currentFolder = getFileFolder(file);
		
			// A partial staging file that was never recorded gives a null original folder here.
			String originalFolder = m_packagesFolders.get(file.getName());
			// equalsIgnoreNull is used so that a possibly null recorded folder can be compared.
			// When the comparison does not match, that partial file is queued.
			if (!new EnhancedString(currentFolder).equalsIgnoreNull(originalFolder))
				filesToUpdate.add(file.getName());
		}
	}
}
