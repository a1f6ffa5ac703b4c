/*
 * Performs file operations (disk space queries, listing, reading, copying, deleting, creating
 * folders, uploads, backup, restore and extraction) against the "IN" file service of a server, or
 * directly on this machine when the target turns out to be local. Each constructor resolves
 * m_server and m_port in its own way, and then checkLocal sets m_isLocalServer. Several operations
 * branch on that flag to use local files or run the service's command locally instead of sending a
 * request. Remote requests go through sendRequestGetInputStream, which applies the instance's
 * encryption, install-key and data-length settings. sendRequestGetXML parses the reply, and
 * sendRequestGetXmlAndCheckError also checks the answer for errors. The backup helpers read a
 * zip's entries and an optional XML definition inside it to decide which files to back up or
 * delete.
 */
package com.sydalia.shared.util.files;

import com.sydalia.infra.communication.core.MessageParms;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.update.core.registry.UpdateRegistrySettings;
import com.sydalia.shared.communication.AliasTranslator;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommandRunner;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.communication.ListenerPortsData;
import com.sydalia.shared.communication.PortsData;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.communication.TargetRouterData;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.StringStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlBuilderTraced;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;

public class FilesHandler
{
	/**
	 * Service id sent by backupFiles to create a backup on the server.
	 */
	public static final String SERVICE_CREATE_BACKUP = "in-file-create-backup";
	/**
	 * Set only by the no-argument constructor; checkLocal then consults isI3fpMachine, and
	 * sendRequestGetInputStream uses the default requestor when the port is 0.
	 */
	private boolean			m_isI3fpServer = false;
	private String			m_server;
	/**
	 * Zero means no port is known; checkLocal then skips the port comparison, and requests are
	 * routed by server name instead of address and port.
	 */
	private int				m_port = 0;
	/**
	 * Computed once by checkLocal at the end of each constructor; decides whether reads, listings
	 * and space queries touch local files or send a request.
	 */
	private boolean			m_isLocalServer;
	/**
	 * The next three settings are copied into every ClientRequestor this instance creates; they
	 * only affect requests sent after they are set.
	 */
	private boolean			m_installKeyMode = false;
	private boolean			m_encrypt = true;
	private String			m_encryptionFolder = null;
	
	/**
	 * Element names and the shared section name used in the extraction definition XML found inside
	 * a zip.
	 */
	private static final String	COMMON_SECTION			= "common";
	private static final String PEDF_RENAME_FROM		= "from";
	private static final String PEDF_RENAME_TO			= "to";
	private static final String FILE_NAME_ELEMENT		= "file-name";
	/**
	 * Upload length handed to the requestor; non-null only while filePut is running, and reset to
	 * null in its finally block.
	 */
	private Integer 			m_dataLength	= null;

	/**
	 * Uses the given full name and port as they are; a zero port is rejected here with an
	 * InfraException.
	 */
	public FilesHandler(String serverFullName, int port) throws PssInternalException
	{
		m_server = serverFullName;
		m_port = port;
		if (m_port == 0)
		{
			throw new InfraException(null, "invalid port specified");
		}
		checkLocal();
	}

	public FilesHandler(String serverAlias) throws PssInternalException
	{
		this(serverAlias, false);
	}
	
	/**
	 * With isAlias, routing data from AliasTranslator gives the address and main port; otherwise
	 * the name is either a loopback literal or a server looked up in the database.
	 */
	public FilesHandler(String aliasOrServerAlias, boolean isAlias) throws PssInternalException
	{
		if (isAlias)
		{
			AliasTranslator aliasTranslator = new AliasTranslator(aliasOrServerAlias);
			TargetRouterData routerData = aliasTranslator.getRoutingData();
			m_server = routerData.getAddress();
			m_port = routerData.getMainPort();
		}
		else
		{
			m_server = aliasOrServerAlias;
			// Only these two exact strings count as loopback here; any other local name or address
			// takes the database path below.
			if (aliasOrServerAlias.equals("127.0.0.1") || aliasOrServerAlias.equals("localhost"))
			{
				try
				{
					// The product port comes from PortsData, falling back to ListenerPortsData
					// when PortsData throws.
					m_port = new PortsData().getProductPort("IN");
				}
				catch (PssInternalException e)
				{
					m_port = new ListenerPortsData().getProductPort("IN");
				}
			}
			else
			{
				// Checked before the global database lookup; the record found replaces the given
				// name with its full name and port.
				MainThread.verifyNotMainThread();
				DbServer dbServer = DbServer.loadByNameGlobal(m_server, false, true);
				m_server = dbServer.getFullName();
				m_port = dbServer.getPort();
			}
		}
		checkLocal();
	}
	
	public FilesHandler(DbServer dbServer) throws PssInternalException
	{
		m_server = dbServer.getFullName();
		m_port = dbServer.getPort();
		checkLocal();
	}
	
	/**
	 * Targets the I3FP server whose address and port come from the site configuration; a
	 * CommunicationException there is wrapped in an InfraException.
	 */
	public FilesHandler() throws PssInternalException
	{
		m_isI3fpServer = true;
		try
		{
			m_server = new SiteConfigParms().getI3FPServerAddress();
			m_port = new SiteConfigParms().getI3FPServerPort();
		}
		catch (CommunicationException e)
		{
			throw new InfraException(e, "cannot get I3FP server address");
		}
		checkLocal();
	}
	
	public void setInstallKeyMode(boolean installKeyMode) throws PssInternalException
	{
		m_installKeyMode = installKeyMode;
	}
	
	public void setEncrypt(boolean encrypt) throws PssInternalException
	{
		m_encrypt = encrypt;
	}
	
	public void setEncryptionFolder(String folder) throws PssInternalException
	{
		m_encryptionFolder = folder;
	}
	
	@Deprecated
	public void setOldCompatability(boolean compatible) throws PssInternalException
	{
	}

	/**
	 * Decides local versus remote. An I3FP target on an I3FP machine is local no matter what the
	 * port is. A non-local address is remote. A local address with port 0 is local. Otherwise it
	 * is local only when the port equals this machine's IN port. For example, "localhost" with
	 * port 5000 while the local IN port is 5001 stays remote, so requests are sent over the
	 * network to this host.
	 */
	private void checkLocal() throws PssInternalException
	{
		m_isLocalServer = false;
		try
		{
			if (m_isI3fpServer)
			{
				if (new SiteConfigParms().isI3fpMachine())
				{
					m_isLocalServer = true;
					return;
				}
			}
			if (! new SiteConfigParms().isLocalAddress(m_server))
			{
				return;
			}
		}
		catch (Exception e)
		{
			throw new InfraException(e, "failed checking local");
		}
		if (m_port != 0)
		{
			try
			{
				int localPort;
				try
				{
					localPort = new PortsData().getProductPort("IN");
				}
				catch (PssInternalException e)
				{
					localPort = new ListenerPortsData().getProductPort("IN");
				}
				if (localPort != m_port)
				{
					return;
				}
			}
			catch (Exception e)
			{
				// One specific error code while reading the local port is treated as "not local"
				// instead of being rethrown.
				if (PssInternalException.getError(e).getCode() == 17593)
				{
					return;
				}
				throw new InfraException(e, "failed checking local");
			}
		}
		m_isLocalServer = true;
	}

	/**
	 * Space values from getSpaceData are in kilobytes; the Kilobytes variants return them
	 * unchanged, and the Bytes variants multiply by 1024.
	 */
	public long freeSpace(String folder) throws PssInternalException
	{
		return getFreeSpace(folder);
	}

	public long totalSpace(String folder) throws PssInternalException
	{
		return getTotalSpace(folder);
	}
	
	public long totalSpaceBytes(String folder) throws PssInternalException
	{
		return getTotalSpace(folder) * 1024;
	}
	
	public long totalSpaceKilobytes(String folder) throws PssInternalException
	{
		return getTotalSpace(folder);
	}

	public long freeSpaceBytes(String folder) throws PssInternalException
	{
		// For example, an "available" value of 2048 gives 2097152 bytes.
		return getFreeSpace(folder) * 1024;
	}

	public long freeSpaceKilobytes(String folder) throws PssInternalException
	{
		return getFreeSpace(folder);
	}

	/**
	 * Always sends a request, even when m_isLocalServer is set, because getFilesListRecursive has
	 * no local branch.
	 */
	public HashSet<String> getAllFilesList(String path) throws PssInternalException
	{
		return getFilesListRecursive(path, false);
	}
	
	public HashSet<String> getAllFilesList(String path, boolean ignorePipes) throws PssInternalException
	{
		return getFilesListRecursive(path, ignorePipes);
	}

	public Files listFiles(String path) throws PssInternalException
	{
		return getFilesList(path, false);
	}

	public Files listFilesRecursive(String path) throws PssInternalException
	{
		return getFilesList(path, true);
	}

	/**
	 * The suffix is appended to the service id, so the two variants call "in-delete-files" and
	 * "in-delete-files-recursive".
	 */
	public void deleteFile(String path) throws PssInternalException
	{
		deleteFileFromServer(path, "");
	}
	
	public void deleteFileRecursive(String path) throws PssInternalException
	{
		deleteFileFromServer(path, "-recursive");
	}
	
	public void createDirectory(String path) throws PssInternalException
	{
		createDirectoryOnServer(path);
	}
	
	public InputStream getFileInputStream(String path) throws PssInternalException
	{
		return getFileInputStreamFromServer(path);
	}
	
	/**
	 * Reads the whole file into memory; on a remote server, the status byte has already been
	 * removed by getFileInputStreamFromServer.
	 */
	public String getFileContent(String path) throws PssInternalException
	{
		return new EnhancedInputStream(getFileInputStreamFromServer(path)).loadToString();
	}

	public void getFile(String remotePath, String localPath) throws PssInternalException
	{
		getFile(remotePath, localPath, false);
	}
	
	/**
	 * deleteSourceAllowed only changes behaviour for a local server, where the file is moved
	 * instead of copied.
	 */
	public void getFile(String remotePath, String localPath, boolean deleteSourceAllowed) throws PssInternalException
	{
		getFileFromServer(remotePath, localPath, deleteSourceAllowed);
	}

	/**
	 * Returns the raw answer without an error check; getSpaceData checks it with
	 * XmlAnswer.checkNoError.
	 */
	private Element getFreeSpaceFromServer(String serviceId, Element main)
		throws PssInternalException
	{
		Element result = sendRequestGetXML(serviceId, main, null);
		
		return result;
	}
	
	/**
	 * Runs a service locally without networking. The service id's MessageParms must have action
	 * "CMD". Its command parameters get the I3_XML_LEN variable, CommandRunner feeds the request
	 * stream to the command, and the command's whole output is parsed as UTF-8 XML. Any failure
	 * while running is wrapped with the service id, and a parse failure includes the raw output in
	 * its message.
	 */
	private Element runServiceIdCmd(String serviceId, InputStream in, int xmlLen)
		throws PssInternalException
	{
		InputStream cmdIn;
		try
		{		
			MessageParms parms = new MessageParms(serviceId);
			if (!parms.getAction().equals("CMD"))
			{
				throw new InfraException(null, "Internal error - cmd not found for service id (" + serviceId + ")");
			}
			Element cmdXml = parms.getCmdParms();
			addI3XmlLen(cmdXml, xmlLen);
			CommandRunner runner = new CommandRunner(cmdXml, "IN", serviceId, "local", null);
			cmdIn = runner.runCommand(in);
		}
		catch (Exception e)
		{
			throw new InfraException(e, "error running service id(" +serviceId + ")");
		}
		String cmdResult;
		try
		{
			StringStream sin = new StringStream(cmdIn);
			cmdResult = sin.loadAllToString();
		}
		catch (IOException e)
		{
			throw new InfraException(e, "error running local of service id (" +serviceId + ")");
		}
		try
		{
			return new XmlBuilder(new ByteArrayInputStream(cmdResult.getBytes("UTF-8"))).getRoot();
		}
		catch (InfraException e)
		{
			throw new InfraException(e, "cannot parse cmd result. service id is (" + serviceId
												+ ") result is (" + cmdResult + ")");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new InfraException(e, "encoding problem");
		}

	}

	/**
	 * Adds an env/var entry named I3_XML_LEN with the request length, creating the env element if
	 * the command parameters have none. For example, 120 gives
	 * <var><name>I3_XML_LEN</name><value>120</value></var>.
	 */
	private void addI3XmlLen(Element parms, int xmlLen) throws PssInternalException 
	{
		Element env = parms.getChild("env");
		if (env == null)
		{
			env = new Element("env");
			parms.addContent(env);
		}
		Element var = new Element("var");
		var.addContent(new Element("name").setText("I3_XML_LEN"));
		var.addContent(new Element("value").setText(new Integer(xmlLen).toString()));
		env.addContent(var);
	}

	/**
	 * Serializes the request to UTF-8, and passes the byte count, not the character count, as the
	 * length; a name containing "é" adds two bytes.
	 */
	private Element getFreeSpaceLocal(String serviceId, Element main) throws PssInternalException
	{
		String xml = new XmlPrinter(main).toString();
		byte[] xmlBuffer;
		try
		{
			xmlBuffer = xml.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new InfraException(e, "error");
		}
		return runServiceIdCmd(serviceId, new ByteArrayInputStream(xmlBuffer), xmlBuffer.length);
	}

	private long getFreeSpace(String folder) throws PssInternalException
	{
		return getSpaceData(folder, "available");
	}
	
	private long getTotalSpace(String folder) throws PssInternalException
	{
		return getSpaceData(folder, "total");
	}
	
	/**
	 * Sends a root element holding the folder name to "in-file-space", locally or remotely. It
	 * checks the answer, then reads disk-space/<data>, where data is "available" or "total". Text
	 * that is not a number makes the Long conversion throw NumberFormatException.
	 */
	private long getSpaceData(String folder, String data) throws PssInternalException
	{
		Element main = new Element("root");
		main.addContent(new Element(FILE_NAME_ELEMENT).setText(folder));
		String serviceId = "in-file-space";
		Element result;
		if (m_isLocalServer)
		{
			result = getFreeSpaceLocal(serviceId, main);
		}
		else
		{
			result = getFreeSpaceFromServer(serviceId, main);
		}
		try
		{
			XmlAnswer.checkNoError(result);
		}
		catch (Exception e)
		{
			throw new InfraException(e, "failed getting free space (" + folder + ") from server (" + m_server + ")");
		}
		String text = result.getChild("disk-space").getChildText(data);
		return new Long(text);
	}

	/**
	 * For a local server, a move is used when deletion is allowed. Otherwise the path is resolved
	 * against the communication root folder and the file is read directly. For a remote server,
	 * the stream comes from the server with its status byte checked. Every failure is wrapped with
	 * both paths.
	 */
	private void getFileFromServer(String remotePath, String localPath, boolean deleteAllowed) 
		throws PssInternalException
	{
		try
		{
			if (deleteAllowed && m_isLocalServer)
			{
				new LocalFilesUtility().moveFile(remotePath, localPath);
				return;
			}
			InputStream in;
			if (m_isLocalServer)
			{
				remotePath = CommunicationRootFolder.getFullPath(remotePath);
				// Returns early when source and target are the same file: opening the
				// FileOutputStream below would truncate the source before it is read.
				if (new File(remotePath).getAbsolutePath().equals(new File(localPath).getAbsolutePath()))
				{
					return;
				}
				try
				{
					in = new FileInputStream(remotePath);
				}
				catch (IOException e)
				{
					throw new InfraException(e, "cannot get local file (" + remotePath + ")");
				}
			}
			else
			{
				in = getFileInputStreamFromServer(remotePath);
			}
			FileOutputStream out = new FileOutputStream(localPath);
			EnhancedInputStream ein = new EnhancedInputStream(in);
			ein.copyTo(out);
		}
		catch (Exception e)
		{
			throw new InfraException(e,  "error getting remote file(" + remotePath + ") to local file(" 
														+ localPath + ")");
		}
	}

	/**
	 * The first byte of a service reply is a status. '1' means success and leaves the stream
	 * positioned at the payload. Any other byte means the rest of the stream is error text, which
	 * is thrown. An empty stream is reported as unexpected EOF.
	 */
	private void checkFirstCharRC(InputStream in) throws PssInternalException
	{
		int rc;
		try
		{
			rc = in.read();
		}
		catch (IOException e)
		{
			throw new InfraException(e, "error trying to get first byte");
		}
		if (rc == -1)
		{
			throw new InfraException(null, "unexpected eof");
		}
		if ((char)rc != '1')
		{
			try
			{
				StringStream ss = new StringStream(in);
				String error = ss.loadAllToString();
				throw new InfraException(null, "error returned from server:(" + error + ")");
			}
			catch (IOException e)
			{
				throw new InfraException(e, "error returned from server, but could not get the error");
			}
		}
	}
	
	/**
	 * Both branches return only file content: the local branch opens the file under the root
	 * folder, and the remote branch consumes the status byte first. Callers must close the
	 * returned stream.
	 */
	private InputStream getFileInputStreamFromServer(String path) throws PssInternalException
	{
		try
		{
			if (m_isLocalServer)
			{
				return new FileInputStream(CommunicationRootFolder.getFullPath(path));
			}
			Element main = new Element("main");
			main.addContent(new Element("support-file").setText(path));
			InputStream result = sendRequestGetInputStream("in-am-get-support", main, null);
			checkFirstCharRC(result);
			return result;
		}
		catch (Exception e)
		{
			throw new InfraException(e, "error while getting remote file (" + path + ")");
		}
	}

	/**
	 * Sends a file-delete request and wraps any send or answer error with the path.
	 */
	private void deleteFileFromServer(String path, String suffix) throws PssInternalException
	{
		Element main = new Element("file-delete");
		main.addContent(new Element(FILE_NAME_ELEMENT).setText(path));
		try
		{
			sendRequestGetXmlAndCheckError("in-delete-files" + suffix, main, null);
		}
		catch (Exception e)
		{
			throw new InfraException(e, "failed delete file (" + path + ") from server");
		}
	}
	
	private void createDirectoryOnServer(String path) throws PssInternalException
	{
		Element main = new Element("create-directory");
		main.addContent(new Element("directory-name").setText(path));
		try
		{
			String msgCode = "in-create-directory";
			sendRequestGetXmlAndCheckError(msgCode, main, null);
		}
		catch (Exception e)
		{
			throw new InfraException(e, "failed create directory (" + path 
										+ ") on server (" + m_server + ")");
		}
	}

	/**
	 * Expects a status byte followed by one path per line. ignorePipes is passed to the server as
	 * the text "true" or "false".
	 */
	private HashSet<String> getFilesListRecursive(String path, boolean ignorePipes)
		throws PssInternalException
	{
		Element main = new Element("file-list-all");
		main.addContent(new Element(FILE_NAME_ELEMENT).setText(path));
		main.addContent(new Element("ignore-pipes").setText(String.valueOf(ignorePipes)));
		InputStream result = sendRequestGetInputStream("in-file-list-all", main, null);
		checkFirstCharRC(result);
		return createFilesSet(result);
	}

	/**
	 * InputStreamReader here uses the platform default charset; duplicate lines collapse in the
	 * set, and order is not kept.
	 */
	private HashSet<String> createFilesSet(InputStream in) throws PssInternalException
	{
		try
		{
			HashSet<String> files = new HashSet<String>();
			LineNumberReader reader = new LineNumberReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null)
			{
				files.add(line);
			}
			return files;
		}
		catch (IOException e)
		{
			throw new InfraException(e, "error getting file list from server (" + m_server + ")");
		}
	}

	/**
	 * A local server builds Files from the resolved folder; a remote one builds it from the
	 * "in-file-list" XML answer.
	 */
	private Files getFilesList(String path, boolean recursive) throws PssInternalException
	{
		if (m_isLocalServer)
		{
			return new Files(CommunicationRootFolder.getFullPath(path), recursive);
		}
		Element main = new Element("file-list");
		main.addContent(new Element(FILE_NAME_ELEMENT).setText(path));
		main.addContent(new Element("recursive").setText(Boolean.toString(recursive)));
		Element result = sendRequestGetXML("in-file-list", main, null);
		return new Files(result);
	}
	
	public void transferFileAlways(String localFile, String toFile) throws PssInternalException
	{
		doFileTransfer(localFile, toFile, true);
	}
	
	public void transferFile(String localFile, String toFile) throws PssInternalException
	{
		doFileTransfer(localFile, toFile, true);
	}

	/**
	 * Sends an extract request for the given event type. move-to-folder is omitted when it is
	 * null. On failure, error number 17539 is applied through setErrorNumberIfNotSet, and the
	 * server and file name are attached as parameters.
	 */
	public void extractFile(String fileName, boolean extract, String moveToFolder, FileExtractEventType eventType) 		
																					throws PssInternalException
	{
		Element main = new Element("file-extract");
		main.addContent(new Element("event").setText(eventType.toString()));
		main.addContent(new Element(FILE_NAME_ELEMENT).setText(fileName));
		if (moveToFolder != null)
		{
			main.addContent(new Element("move-to-folder").setText(moveToFolder));
		}
		main.addContent(new Element("do-extract").setText(Boolean.toString(extract)));
		try
		{
			sendRequestGetXmlAndCheckError("in-file-extract", main, null);
		}
		catch (Exception e)
		{
			InfraException filesException = new InfraException(e, 
						"error in extract command for " + fileName + " on server " + m_server);
			filesException.setErrorNumberIfNotSet(17539);
			filesException.setParameter("server", m_server);
			filesException.setParameter("file-name", fileName);
			throw filesException;
		}
	}
	
	/**
	 * Uses the same request shape as backupFiles, but without the compress-faster attribute and
	 * without file names.
	 */
	public void restoreFromBackup(String backupFileName) throws PssInternalException
	{
		Element request = getBackupRestoreRequest(backupFileName,  false);
		sendRequestGetXmlAndCheckError("in-file-restore-backup", request, null);
	}
	
	/**
	 * Computes the same file set that backupFilesBeforeExtract would back up, and asks the server
	 * to delete it with one file-name element per file.
	 */
	public void deleteFilesBeforeRollback(String localFile, FileExtractEventType eventType) 
																		throws PssInternalException
	{
		HashSet<String> files = getFilesFromZipFile(localFile, eventType);	
		Element request = new Element("request");
		for (String fileName : files)
		{
			request.addContent(new Element(FILE_NAME_ELEMENT).setText(fileName));
		}
		sendRequestGetXmlAndCheckError("in-delete-files", request, null);
	}
	
	/**
	 * The backup is named after the zip's file name without its folder; for example,
	 * "/tmp/patch1.zip" gives "patch1.zip".
	 */
	public void backupFilesBeforeExtract(String localFile, FileExtractEventType eventType)
																		throws PssInternalException
	{
		String backupFileName = new File(localFile).getName();
		backupFiles(backupFileName, getFilesFromZipFile(localFile, eventType));
	}

	/**
	 * Looks for the definition entry "distribution/<zip name>.xml" inside the zip, for example
	 * "distribution/patch1.zip.xml". The zip is closed in finally, after the file set has been
	 * built.
	 */
	private HashSet<String> getFilesFromZipFile(String localFile, FileExtractEventType eventType) 
			throws PssInternalException 
	{
		ZipFile zipFile;
		String extractDefinitionFile = new File(localFile).getName();
		try
		{
			zipFile = new ZipFile(localFile);
		}
		catch (IOException e)
		{
			InfraException exception = new InfraException(e, "error opening zip file " + localFile);
			throw exception;
		}
		try
		{
			ZipEntry fileDefinitionEntry = zipFile.getEntry("distribution/" + extractDefinitionFile + ".xml");
			HashSet<String> allZipFiles = addFilesToBackup(zipFile, fileDefinitionEntry, 
														eventType.toString(), extractDefinitionFile);
			return allZipFiles;
		}
		finally
		{
			try
			{
				zipFile.close();
			}
			catch (IOException e)
			{
				// the file list is already built
			}
		}
	}

	/**
	 * Starts from every non-directory entry. When a definition entry exists, it is parsed and used
	 * to narrow and rewrite the set; without one, every entry is returned.
	 */
	private HashSet<String> addFilesToBackup(ZipFile zipFile, ZipEntry fileDefinitionEntry, 
											String eventType, String extractIndicationFile) 
																				throws PssInternalException
	{
		HashSet<String> allZipFiles = getAllFiles(zipFile);
		if (fileDefinitionEntry != null)
		{
			InputStream in;
			try
			{
				in = zipFile.getInputStream(fileDefinitionEntry);
			}
			catch (IOException e)
			{
				throw new InfraException(e, "error reading the content of " + 
							fileDefinitionEntry.getName() + " from zip file " + zipFile.getName());
			}
			Element fileExtractDefinition = new XmlBuilder(in).getRoot();
			allZipFiles = removeFilesByFileDefinition(fileExtractDefinition, allZipFiles, 
														eventType, extractIndicationFile);
		}
		return allZipFiles;
	}

	/**
	 * Sends one file-name element per file; the compress-faster attribute comes from the update
	 * registry settings.
	 */
	public void backupFiles(String backupFileName, HashSet<String> allZipFiles) 
			throws PssInternalException 
	{
		Element request = getBackupRestoreRequest(backupFileName, true);
		for (String fileName : allZipFiles)
		{
			request.addContent(new Element(FILE_NAME_ELEMENT).setText(fileName));
		}
		sendRequestGetXmlAndCheckError(SERVICE_CREATE_BACKUP, request, null);
	}
	
	/**
	 * Repeated names collapse into one entry of the set before the request is built.
	 */
	public void backupFiles(String backupFileName, String... files) 
			throws PssInternalException 
	{
		HashSet<String> filesSet = new HashSet<String>();
		for (String file : files)
		{
			filesSet.add(file);
		}
		backupFiles(backupFileName, filesSet);
	}

	private HashSet<String> removeFilesByFileDefinition(Element fileExtractDefinition, 
			HashSet<String> allZipFiles, String eventType, String extractIndicationFile) 
	{
		HashSet<String> matchFiles = new HashSet<String>();
		boolean includeFoundCommon = addInclude(fileExtractDefinition, COMMON_SECTION, matchFiles, allZipFiles);
		boolean includeFoundEvent = addInclude(fileExtractDefinition, eventType, matchFiles, allZipFiles);
		if (!includeFoundCommon && !includeFoundEvent)
		{
			matchFiles.addAll(allZipFiles);
		}
		else
		{
			matchFiles.add("./distribution/" + extractIndicationFile + "_extracted");
		}
		handleExcludedFilesAndRename(allZipFiles, matchFiles, fileExtractDefinition, eventType);
		return matchFiles;
	}

	/**
	 * Excludes run before renames and copies, so a rename or copy target added afterwards is never
	 * removed by an exclude.
	 */
	private void handleExcludedFilesAndRename(HashSet<String> allZipFiles, HashSet<String> matchFiles, 
			Element fileExtractDefinition, String eventType) 
	{
		handleExcludeBySection(matchFiles, fileExtractDefinition, COMMON_SECTION);
		handleExcludeBySection(matchFiles, fileExtractDefinition, eventType);
		handleRenameFileBySection(allZipFiles, matchFiles, fileExtractDefinition, COMMON_SECTION);
		handleRenameFileBySection(allZipFiles, matchFiles, fileExtractDefinition, eventType);
	}

	/**
	 * Within one section, the order is: plain renames, folder renames, then copies.
	 */
	private void handleRenameFileBySection(HashSet<String> allZipFiles, HashSet<String> matchFiles, 
											Element fileExtractDefinition, String section) 
	{
		Element extractionSection = fileExtractDefinition.getChild(section);
		if (extractionSection == null)
		{
			return;
		}
		handleRename(matchFiles, extractionSection);
		handleRenameFolder(allZipFiles, matchFiles, extractionSection);
		handleCopy(matchFiles, extractionSection);
		
	}
	
	/**
	 * A rename removes the entries that match "from" and adds "to"; a copy only adds "to".
	 */
	private void handleRename(HashSet<String> matchFiles, Element extractionSection) 
	{
		handleFromTo(matchFiles, extractionSection, "rename", true);
	}
	
	private void handleCopy(HashSet<String> matchFiles, Element extractionSection) 
	{
		handleFromTo(matchFiles, extractionSection, "copy", false);
	}
	
	/**
	 * For each from/to pair, the files under "./<from>/" are collected from every zip entry, not
	 * only the matched ones. They are removed from matchFiles and added back under the new folder.
	 * For example, from "lib/old" to "lib/new" turns "./lib/old/a.jar" into "./lib/new/a.jar".
	 * "from" gets no "./" added here, so it must be given without that prefix.
	 */
	private void handleRenameFolder(HashSet<String> allZipFiles, HashSet<String> matchFiles, 
									Element extractionSection) 
	{
		Element rename = extractionSection.getChild("rename-folder");
		if (rename == null)
		{
			return;
		}
		for (Element file : XMLUtility.getChildren(rename))
		{
			HashSet<String> renameFolderFiles = new HashSet<String>();
			String renameFrom = file.getChild(PEDF_RENAME_FROM).getText();
			String renameTo = file.getChild(PEDF_RENAME_TO).getText();
			String renameFromPattern = "./" + renameFrom + "/*";
			addIfMatch(renameFromPattern, renameFolderFiles, allZipFiles);
			removeIfMatch(renameFromPattern, matchFiles);
			addRenameFolderFiles(renameFrom, renameTo, renameFolderFiles, matchFiles);
		}
	}
	
	/**
	 * Despite its name, the last parameter receives the caller's matchFiles; each collected path
	 * is added with renameFrom replaced by renameTo.
	 */
	private void addRenameFolderFiles(String renameFrom, String renameTo, 
				HashSet<String> renameFolderFiles, HashSet<String> allZipFiles) 
	{
		for (String file : renameFolderFiles)
		{
			allZipFiles.add(StringUtil.findAndReplace(file, renameFrom, renameTo));
		}
	}

	/**
	 * The "to" value is added as a literal path, not matched against the zip entries, so a
	 * wildcard in it is kept as written.
	 */
	private void handleFromTo(HashSet<String> matchFiles, Element extractionSection, 
										String action, boolean	handleFrom) 
	{
		Element rename = extractionSection.getChild(action);
		if (rename == null)
		{
			return;
		}
		for (Element file : XMLUtility.getChildren(rename))
		{
			if (handleFrom)
			{
				String renameFrom = file.getChild(PEDF_RENAME_FROM).getText();
				renameFrom = addDotPrefix(renameFrom);
				removeIfMatch(renameFrom, matchFiles);
			}
			String renameTo = file.getChild(PEDF_RENAME_TO).getText();
			renameTo = addDotPrefix(renameTo);
			matchFiles.add(renameTo);
		}
	}

	/**
	 * For example, "a/b" becomes "./a/b", and "./a/b" is returned unchanged.
	 */
	private String addDotPrefix(String path) 
	{
		if (path.startsWith("./"))
		{
			return path;
		}
		return "./" + path;
	}

	/**
	 * Each child of the section's exclude element is a pattern; every file in the set that fully
	 * matches it is removed.
	 */
	private void handleExcludeBySection(HashSet<String> matchFiles, Element fileExtractDefinition, String section) 
	{
		Element extractionSection = fileExtractDefinition.getChild(section);
		if (extractionSection == null)
		{
			return;
		}
		Element exclude = extractionSection.getChild("exclude");
		if (exclude == null)
		{
			return;
		}
		for (Element file : XMLUtility.getChildren(exclude))
		{
			String excludeFile = file.getText();
			excludeFile = addDotPrefix(excludeFile);
			removeIfMatch(excludeFile, matchFiles);
		}
	}
	
	/**
	 * Removes through the iterator, because removing directly from the set while iterating it
	 * would throw ConcurrentModificationException.
	 */
	private void removeIfMatch(String file, HashSet<String> allZipFiles)
	{
		Pattern filePattern = getPattern(file);
		Iterator<String> files = allZipFiles.iterator(); 
		while (files.hasNext())
		{
			String fileInZip = files.next();
			if (filePattern.matcher(fileInZip).matches())
			{
				files.remove();
			}
		}
	}

	/**
	 * Returns true as soon as the section's include element has any child, even if no zip file
	 * matched. It returns false when the section or its include element is missing.
	 */
	private boolean addInclude(Element fileExtractDefinition, String section, HashSet<String> matchFiles,
			HashSet<String> allZipFiles) 
	{
		boolean filesWereAdded = false;
		Element extractionSection = fileExtractDefinition.getChild(section);
		if (extractionSection != null)
		{
			Element include = extractionSection.getChild("include");
			if (include == null)
			{
				return false;
			}
			for (Object child : include.getChildren())
			{
				Element file = (Element) child;
				String includeFile = file.getText();
				includeFile = addDotPrefix(includeFile);
				addIfMatch(includeFile, matchFiles, allZipFiles);
				filesWereAdded = true;
			}
		}
		return filesWereAdded;
	}

	/**
	 * matches() requires the whole path to match, so "./bin/.*\.sh" does not match "./bin/x.shx".
	 */
	private void addIfMatch(String file, HashSet<String> matchFiles, HashSet<String> allZipFiles)
	{
		Pattern filePattern = getPattern(file);
		for (String fileInZip : allZipFiles)
		{
			if (filePattern.matcher(fileInZip).matches())
			{
				matchFiles.add(fileInZip);
			}
		}
	}
	
	private Pattern getPattern(String patternText)
	{
		patternText = StringUtil.findAndReplace(patternText, "\\", "/"); //in case file is a windows pattern
		patternText = StringUtil.findAndReplace(patternText, ".", "\\."); 
		patternText = StringUtil.findAndReplace(patternText, "*", ".*"); 
		return Pattern.compile(patternText);
	}

	/**
	 * Directory entries are skipped; each file name is converted with EnhancedFile.getStandardName
	 * before being added.
	 */
	private HashSet<String> getAllFiles(ZipFile zipFile)
	{
		HashSet<String> allZipFiles = new HashSet<String>();
		for (Enumeration<? extends ZipEntry> enumeration = zipFile.entries(); enumeration.hasMoreElements();)
		{
			ZipEntry entry = enumeration.nextElement();
			if (entry.isDirectory())
			{
				continue;
			}
			String fileName = new EnhancedFile(entry.getName()).getStandardName(true, false);
			allZipFiles.add(fileName);
		}
		return allZipFiles;
	}
	
	/**
	 * The request carries the backup file name as an attribute; compress-faster is added only when
	 * creating a backup.
	 */
	private Element getBackupRestoreRequest(String backupFileName, boolean addCompressFaster) 
																			throws PssInternalException
	{
		Element request = new Element("request");
		request.setAttribute("backup-file", backupFileName);
		if (addCompressFaster)
		{
			String compressFaster = String.valueOf(
										UpdateRegistrySettings.getInstance().getIsBackupCompressFaster());
			request.setAttribute("compress-faster", compressFaster);
		}
		return request;
	}
	
	/**
	 * When alwaysCopy is false, the local size is compared with the size of
	 * "distribution/<toFile>" on the server, and the upload runs only if the sizes differ.
	 */
	private void doFileTransfer(String localFile, String toFile, boolean alwaysCopy)
		throws PssInternalException
	{
		long localSize = getLocalFileInfo(localFile);
		boolean copy = false;
		if (alwaysCopy)
		{
			copy = true;
		}
		else
		{
			long remoteSize = getFileInfo("distribution/" + toFile).getSize();
			if (localSize != remoteSize)
			{
				copy = true;
			}
		}
		if (copy)
		{
			transferFileToServer(localFile, toFile);
		}
	}	
	
	/**
	 * Fails with an InfraException if the file is missing or unreadable; otherwise returns its
	 * length cast to int.
	 */
	private int getLocalFileInfo(String fileName) throws PssInternalException
	{
		File localFile = new File(fileName);
		if (! localFile.exists())
		{
			throw new InfraException(null, "local file " + fileName + " does not exists");
		}
		if (! localFile.canRead())
		{
			throw new InfraException(null, "local file " + fileName + " is not readable");
		}
		return (int)localFile.length();
	}
	
	/**
	 * Picks the route: an explicit address and port when a port is known, the default requestor
	 * for the I3FP server, or otherwise the path "/server_n_code/<server>/IN". The instance
	 * settings are applied before sending. Failures get one error number for connection errors and
	 * another for all other failures, plus the server and service id as parameters.
	 */
	private InputStream sendRequestGetInputStream(String msgCode, Element main, InputStream in)
		throws PssInternalException
	{
		try
		{
			ClientData data = new ClientData(new Document(main), in);
			ClientRequestor requestor;
			if (m_port != 0)
			{
				requestor = new ClientRequestor(msgCode, m_server, m_port);
			}
			else if (m_isI3fpServer)
			{
				requestor = new ClientRequestor(msgCode);
			}
			else
			{
				requestor = new ClientRequestor(msgCode, "/server_n_code/" + m_server + "/IN");
			}
			
			if (m_installKeyMode)
			{
				requestor.setInstallKeyMode(true);
			}
			requestor.setEncrypt(m_encrypt);
			requestor.setEncryptionFolder(m_encryptionFolder);
			// Set only during filePut, where the length of the local file is known in advance.
			if (m_dataLength != null)
			{
				requestor.setDataLength(m_dataLength);
			}

			ClientData ret = requestor.sendAndReceive(data);
			
			InputStream retIn = ret.getReturnedInputStream();

			return retIn;
		}
		catch (Exception e)
		{
			InfraException filesException = new    InfraException(e, "error send request to server (" +
				m_server + ") service id (" + msgCode + ")");
			if (CommunicationConnectException.isConnectError(e))
			{
				filesException.setErrorNumber(17612);
			}
			else
			{
				filesException.setErrorNumber(17611);
			}
			filesException.setParameter("server", m_server);
			filesException.setParameter("service-id", msgCode);
			throw filesException;
		}
	}

	/**
	 * Parses the reply with XmlBuilderTraced. On failure, number 17550 is applied through
	 * setErrorNumberIfNotSet, and the extra parameters are added only when that call returns true.
	 */
	private Element sendRequestGetXML(String msgCode, Element main, InputStream in) 
															throws PssInternalException
	{
		try
		{
			InputStream retIn = sendRequestGetInputStream(msgCode, main, in);
									
			return new XmlBuilderTraced(retIn).getRoot();
		}
		catch (Exception e)
		{
			InfraException filesException = new InfraException(e, "error building xml from server " + 
						m_server + " result. service id is " + msgCode);

			if (filesException.setErrorNumberIfNotSet(17550))
			{
				filesException.setParameter("server", m_server);
				filesException.setParameter("service", msgCode);
				filesException.setParameter("error", e.getMessage());
			}
			throw filesException;
		}
	}

	public FileInfo getFileInfo(String fileName) throws PssInternalException
	{
		return getFileInfo(fileName, true);
	}

	/**
	 * The request asks for one file's information with "no-indication-check" set to "1"; the
	 * answer's file-info child and the not-found flag are passed to FileInfo.
	 */
	public FileInfo getFileInfo(String fileName, boolean throwExIfFileNotFound) throws PssInternalException
	{
		Element main = new Element("file-info");
		Element name = new Element(FILE_NAME_ELEMENT).setText(fileName);
		Element ind = new Element("no-indication-check").setText("1");
		main.addContent(name);
		main.addContent(ind);
		Element response = sendRequestGetXML("in-file-info", main, null);
		return new FileInfo(response.getChild("file-info"), throwExIfFileNotFound);
	}

	/**
	 * Passes false, so FileInfo is asked not to throw for a missing file, and existence comes from
	 * exists().
	 */
	public boolean fileExists(String fileName) throws PssInternalException
	{
		FileInfo info = getFileInfo(fileName, false);
		return info.exists();
	}
	
	private void transferFileToServer(String localFile, String toFile) throws PssInternalException
	{
		filePut(localFile, toFile);
	}

	public void transferFileFromStream(InputStream input, String toFile) throws PssInternalException
	{
		filePutFromStream(input, toFile);
	}
	
	public void transferFileFromString(String fileContent, String toFile) throws PssInternalException
	{
		filePutFromStream(new EnhancedString(fileContent).getInputStream(), toFile);
	}

	/**
	 * Records the file length in m_dataLength for the requestor. The finally block resets it so
	 * later requests from this instance carry no stale length, even when the upload fails.
	 */
	private void filePut(String localFile, String toFile) throws PssInternalException
	{
		FileInputStream in;
		int dataLength;
		try
		{
			File file = new File(localFile);
			dataLength = (int)file.length();
			in = new FileInputStream(localFile);
		}
		catch (FileNotFoundException e)
		{
			throw new InfraException(e, "file " + localFile + " not found");
		}
		try
		{
			m_dataLength = dataLength;
			filePutFromStream(in, toFile);
		}
		finally
		{
			m_dataLength = null;
		}
	}

	/**
	 * Only a PssInternalException can carry parameters, so other exception types pass through
	 * without the server name.
	 */
	private void updateServerParameter(Exception e) 
	{
		if (e instanceof PssInternalException)
		{
			PssInternalException original = (PssInternalException)e;
			original.setParameter("server", m_server);
		}
	}

	/**
	 * Sends the stream as the request data with open-mode "replace"; any failure is rewrapped with
	 * the server name attached.
	 */
	private void filePutFromStream(InputStream in, String toFile) throws PssInternalException
	{
		Element main = new Element("file-put");
		Element name = new Element(FILE_NAME_ELEMENT).setText(toFile);
		Element mode = new Element("open-mode").setText("replace");
		main.addContent(name);
		main.addContent(mode);
		try
		{
			sendRequestGetXmlAndCheckError("in-file-put", main, in);
		}
		catch (Exception e)
		{
			InfraException filesException = new InfraException(e,
										"transfer file to server " + m_server + " failed");
			filesException.setParameter("server", m_server);
			throw filesException;
		}
	}

	/**
	 * Checks the answer for errors at every level, unlike the single check in getSpaceData; the
	 * server name is added to the cause before it is wrapped.
	 */
	private void checkErrorResult(String msgCode, Element result) throws PssInternalException
	{
		try
		{
			XmlAnswer.checkNoErrorAllLevels(result);
		}
		catch (Exception e)
		{
			updateServerParameter(e);
			throw new InfraException(e, "error in response of " + msgCode);
		}
	}
	
	/**
	 * Sends the jar path and the classes path to "in-update-class-in-jar" and checks the answer.
	 */
	public void updateClassInJar(String jarFile, String classesPath) throws PssInternalException
	{
		Element root = new Element("update-class-in-jar");
		root.addContent(new Element("jar-file").setText(jarFile));
		root.addContent(new Element("classes-path").setText(classesPath));
		String msgCode = "in-update-class-in-jar";
		sendRequestGetXmlAndCheckError(msgCode, root, null);
	}

	/**
	 * Shared by every operation that needs only success or failure: it sends the request, parses
	 * the answer and throws on any error it contains.
	 */
	private void sendRequestGetXmlAndCheckError(String msgCode, Element root, InputStream in) 
																		throws PssInternalException
	{
		Element result = sendRequestGetXML(msgCode, root, in);
		checkErrorResult(msgCode, result);
	}

}
