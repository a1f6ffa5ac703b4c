/*
 * Deletes stale files from a server's "distribution" directory. clean() returns early when cleanup
 * is turned off, the listener is down or the server-up check does not complete. Otherwise it lists
 * the non-directory files there and builds a lower-cased set of names the server still needs: its
 * component transfer files plus its JRE package. It then deletes each listed file that neither
 * matches a needed package nor is a ddml archive kept for an installed focal product. Deleted
 * names are gathered in m_filesForLog and traced once at the end.
 */
package com.sydalia.infra.files.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.files.PackagesSpecifierBa;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.server.actions.CheckServerUp;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashSet;
import java.util.Hashtable;

public class ServerCleaner
	{
	private DbServer m_server;
	private SetupProcess m_process;
	private HashSet<String> m_existingFiles;
	private HashSet<String> m_usedFiles;
	private String m_filesForLog = "";
	
	public ServerCleaner(SetupProcess process, DbServer server) throws PssInternalException
		{
		m_process = process;
		m_server = server;
		
		// Side effect at construction: records the server's proxy id in the process parameters
		// under detected-proxy-id.
		process.getParameters().setParameter("detected-proxy-id", server.getProxy().getId());
		}
	
	public void clean() throws PssInternalException
		{
		// Cleanup is on unless the packages-clean parameter is explicitly false.
		if (m_process.getParameters().getParameterValueAsBooleanWithDefault("packages-clean", true) == false)
			{
			SetupLogger.trace("packages cleanup disabled");
			return;
			}
		
		if (m_process.getServers().getServerByName(m_server.getName(), true).isListenerRunning() == false)
			return;
		
		CheckServerUp check = new CheckServerUp(m_process, m_server);
		check.invoke();
		if (check.isCompleted() == false)
			return;
		
		cleanWorker();
		
		if (m_filesForLog.length() > 0)
			SetupLogger.trace("files deleted on server " + m_server.getName() + ":\n" + m_filesForLog);
		}

	private void cleanWorker() throws PssInternalException
		{
		// Both sets must be rebuilt before the loop, since handleExistingFile reads m_usedFiles
		// through isUsed.
		getExistingFiles();
		getUsedFiles();
		
		for (String fileName : m_existingFiles)
			handleExistingFile(fileName);
		}

	private void getUsedFiles() throws PssInternalException
		{
		m_usedFiles = new HashSet<String>();
		
		ComponentsInstallations installations = new ComponentsInstallations();
		installations.addServerComponents(m_server, false);
		
		for (TransferredFile file : installations.getTransferFiles(m_process).getFilesForServer(m_server))
			m_usedFiles.add(EnhancedString.lower(file.getFileName()));
		
		TransferredFile file = (new PackagesSpecifierBa()).getJrePackage(m_server);
		m_usedFiles.add(EnhancedString.lower(file.getFileName()));
		}

	private void getExistingFiles() throws PssInternalException
		{
		m_existingFiles = new HashSet<String>();
		
		Hashtable<String, FileInfo> filesData = (new FilesHandler(m_server.getFullName(), m_server.getPort())).listFiles("distribution").getFiles();
		for (String name : filesData.keySet())
			{
			FileInfo info = filesData.get(name);
			if (info.isDirectory() == true)
				continue;
			
			m_existingFiles.add(name);
			}
		}

	private boolean isUsed(String existingFileName) throws PssInternalException
		{
		// Only extracted copies can count as used; any other name returns false here and is
		// deleted unless it is a kept ddml archive.
		if (existingFileName.endsWith("_extracted") == false)
			return false;
		
		// Strips the suffix, then compares package names so version numbers are ignored:
		// "abc_12.zip_extracted" becomes "abc_12.zip" and then "abc", which matches a used
		// "abc_13.zip".
		existingFileName = existingFileName.substring(0, existingFileName.length() - "_extracted".length());
		
		existingFileName = getPackageName(existingFileName);
		for (String usedFile : m_usedFiles)
			{
			if (getPackageName(usedFile).equalsIgnoreCase(existingFileName) == false)
				continue;
			
			return true;
			}
		
		return false;
		}

	/**
	 * Cuts at the first dot, then drops a trailing underscore-and-digits part, so "pkg_3.tar.gz"
	 * gives "pkg"; a name like "_5" is left alone because the pattern needs a character before the
	 * underscore.
	 */
	private String getPackageName(String fileName) throws PssInternalException
		{
		int position = fileName.indexOf(".");
		if (position != -1)
			fileName = fileName.substring(0, position);
		
		if (fileName.matches(".+_\\d+"))
			{
			position = fileName.lastIndexOf("_");
			fileName = fileName.substring(0, position);
			}
		
		return fileName;
		}

	private void handleExistingFile(String existingFileName) throws PssInternalException
		{
		// isUsed gets the lower-cased name, whereas isDdmlUsed gets it as listed, so its
		// "ddmls_ALL.zip" test is case-sensitive.
		if (isUsed(EnhancedString.lower(existingFileName)) == true)
			return;
		
		if (isDdmlUsed(existingFileName) == true)
			return;
		
		if (m_filesForLog.length() > 0)
			m_filesForLog += "\n";
		
		// The name is logged before the delete is tried, so the trace also lists files whose
		// deletion failed.
		m_filesForLog += existingFileName;
		
		String fullPath = "distribution/" + existingFileName;
		
		try
			{
			(new FilesHandler(m_server.getFullName(), m_server.getPort())).deleteFile(fullPath);
			}
		catch (PssInternalException e)
			{
			SetupLogger.getLogger().warning("1002203", "failed deleting file", new Object[]{fullPath, m_server.getName()});
			}
		}

	private boolean isDdmlUsed(String existingFileName) throws PssInternalException
		{
		if (existingFileName.contains("ddmls_ALL.zip") == false)
			return false;

		// The two characters at indexes 2 and 3 are upper-cased and used as a product code; the
		// earlier contains test makes the name long enough for this substring.
		String product = existingFileName.substring(2, 4);
		product = EnhancedString.upper(product);
		
		ProductCode productCode = RegisteredProducts.getInstance().produceProduct(product);
		// The ddml archive is kept only while a FOCAL installation of that product exists on the
		// server's proxy.
		DbInstallation installation = DbInstallation.loadByProductAndType(m_server.getProxy(), productCode, InstallationCode.FOCAL, false, false);
		if (installation == null)
			return false;
		
		return true;
		}
	}
