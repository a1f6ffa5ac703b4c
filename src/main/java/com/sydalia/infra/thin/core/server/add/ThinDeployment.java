/*
 * Builds a client installation package as a zip file and returns its path. A uniquely named temp
 * folder under ./infra/thin is filled with an AES key, optional keystore files, settings text
 * files, two jars and two script pairs. A deployment archive is then unpacked into the same
 * folder, any "distribution" subfolder is removed, and the folder is zipped and deleted. On the
 * main server the archive comes from DistributionSource; elsewhere it is fetched remotely once and
 * cached under ./infra/thin/distribution. Subclasses change the package through the protected
 * hooks: archive name, extraction, trial flag, file creation, host and port.
 */
package com.sydalia.infra.thin.core.server.add;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.thin.core.ThinEncrypt;
import com.sydalia.infra.thin.core.ThinKeysCreator;
import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.shared.util.zip.EnhancedZipFile;

import java.io.File;
import java.util.Random;

import org.jdom.Element;

public class ThinDeployment
{
	/**
	 * Script prefix shared with the other script name in createFilesScripts; public so other code
	 * can refer to the support script by the same name.
	 */
	public static final String CREATE_SUPPORT = "create_support";
	private DbProxy m_proxy;
	private String m_application;
	private String m_tier;
	
	public ThinDeployment(DbProxy dbProxy, String application, String tier)
	{
		m_proxy = dbProxy;
		m_application = application;
		m_tier = tier;
	}
    
	protected boolean isTrial()
	{
		return false;
	}
	
    public String create() throws PssInternalException
    {
		// A file-name-safe timestamp plus a random int from 0 to Integer.MAX_VALUE - 1, so two
		// packages built at the same moment still get distinct folders; the temp folder and the
		// zip share this name.
		String name = new EnhancedTime().getTimeForFileName() + "_" + new Random().nextInt(Integer.MAX_VALUE);
		
		String tempFolder = "./infra/thin/" + name;
		new File(tempFolder).mkdirs();
		
		// Generated files are written before the archive is unpacked into the same folder.
		createFiles(tempFolder);
		
		extractJ2eeFile(tempFolder);
		new LocalFilesUtility().deleteFileRecursive(tempFolder + "/" + "distribution");
		
		String zipFileName = "./infra/thin/" + name + ".zip";
		EnhancedZipFile zipFile = new EnhancedZipFile(zipFileName);
		zipFile.createNew();
		// An empty prefix puts the folder's contents at the zip root rather than under the temp
		// folder's name.
		zipFile.addFolderToZip(tempFolder, "");
		zipFile.close();
		
		// Only reached when every earlier step succeeded; if any step throws, the temp folder is
		// left on disk.
		new LocalFilesUtility().deleteFileRecursive(tempFolder);
			
		return zipFileName;
    }

     /**
      * Name of the deployment archive unpacked into the package; the trial subclass returns a
      * different archive.
      */
     protected String getJ2eeDeployment()
     {
    	 return "psje_deployment_ssl_package_ALL.zip";
     }

	protected void extractJ2eeFile(String tempFolder) throws PssInternalException
	{
		File file = null;
		// The main server reads the archive directly from the distribution source; any other
		// server must obtain a local copy first.
		if (MainInformation.isMainServer())
		{
			file = DistributionSource.getInstance().getFile(m_proxy, getJ2eeDeployment(), null, true);
		}
		else
		{
			file = copyRemoteFileIfRequired(tempFolder);
		}			
		new EnhancedZipFile(file.getPath()).extractAll(tempFolder);
	}

	/**
	 * The cache path is built from the last part of the remote file's directory plus the archive
	 * name, so the download happens only when that file is missing and later packages reuse it.
	 */
	private File copyRemoteFileIfRequired(String tempFolder) throws PssInternalException
	{
		String path = getRemotePath();
		String folder = new EnhancedFile(path).getDirectory();
		String cleanFolder = new EnhancedFile(folder).getFileWithoutFolder(); // remove '/' prefix
		String localFile = "./infra/thin/" + "distribution" + "/" + cleanFolder + "/" + getJ2eeDeployment();
		if (!new File(localFile).exists())
		{
			copyRemoteFile(path, localFile);
		}
		return new File(localFile);
	}
	
	private void copyRemoteFile(String path, String localFile)
			throws PssInternalException
	{
		// Parent folders are created first so the handler has somewhere to write the copied file.
		new EnhancedFile(localFile).createFoldersForFile();
		FilesHandler handler = new FilesHandler("/main", true);
		handler.getFile(path, localFile);
	}
	
	/**
	 * Asks the "in-setup-simple" service where the archive lives for this proxy, sending the
	 * archive name and proxy id; the reply must carry a "path" child, read as mandatory.
	 */
	private String getRemotePath() throws PssInternalException
	{
		Requestor requestor = new Requestor("in-setup-simple");
		Element data = new Element("dummy");
		data.addContent(new Element("file").setText(getJ2eeDeployment()));
		data.addContent(new Element("proxy").setText(Integer.toString(m_proxy.getId())));
		requestor.addRequest("file-location", data);
		requestor.sendRequests();
		return XmlUtility.getChildTextMandatory(requestor.getFirstResponse(), "path");
	}
	
	/**
	 * Encryption runs first because it writes etc/key.aes, which the trial subclass reads after
	 * calling this method.
	 */
	protected void createFiles(String root) throws PssInternalException
	{
		createFilesEncryption(root);
		createFilesSettings(root);
		createFilesJars(root);
		createFilesScripts(root);
	}

	private void createFilesScripts(String root) throws PssInternalException
	{
		addFileScript(root, "test_connection");
		addFileScript(root, CREATE_SUPPORT);
	}

	/**
	 * Copies both the .bat and the .sh variant of a script from ./infra/bin to the package root.
	 */
	private void addFileScript(String root, String prefix) throws PssInternalException
	{
		String fileName = prefix + ".bat";
		new EnhancedFile("./infra/bin/" + fileName).copyToFile(root + "/" + fileName);

		fileName = prefix + ".sh";
		new EnhancedFile("./infra/bin/" + fileName).copyToFile(root + "/" + fileName);
	}

	/**
	 * The AES key is always generated. Keystores are created only when the "handle-keystores"
	 * setting is true; their random 20-character password is written to etc/store.aes only in
	 * encrypted form, using the key just generated.
	 */
	private void createFilesEncryption(String root) throws PssInternalException
	{
		String aesKeyFile = root + "/" + "etc/key.aes";
		ThinEncrypt encrypt = new ThinEncrypt(aesKeyFile);
		encrypt.generateKey();
		
		boolean isKeyStore = ThinRegistrySettings.getInstance().getSettingBoolean("handle-keystores");
		if (!isKeyStore)
		{
			return;
		}
		
		String storeClearPassword = EnhancedString.getRandomString(20);
		ThinKeysCreator keys = new ThinKeysCreator();
		keys.createClient(root, storeClearPassword);

		String storeEncryptedPassword = encrypt.encrypt(storeClearPassword);
		new EnhancedFile(root + "/" + "etc/store.aes").createWithData(storeEncryptedPassword);
	}

	/**
	 * Host, port and trial flag are always written; application and tier files are written only
	 * when those values are non-null.
	 */
	private void createFilesSettings(String root) throws PssInternalException
	{
		new EnhancedFile(root + "/" + "etc/ssl_host.txt").createWithData(getHostName());
		new EnhancedFile(root + "/" + "etc/ssl_port.txt").createWithData(getSslPort());
		new EnhancedFile(root + "/" + "etc/trial.txt").createWithData(Boolean.toString(isTrial()));
		
		if (m_application != null)
		{
			new EnhancedFile(root + "/" + "etc/application.txt").createWithData(m_application);
		}
		if (m_tier != null)
		{
			new EnhancedFile(root + "/" + "etc/tier.txt").createWithData(m_tier);
		}
	}

	/**
	 * Host comes from the local database server's full name; the trial subclass takes it from a
	 * registry setting instead.
	 */
	protected String getHostName() throws CommunicationException, PssInternalException
	{
		return new SiteConfigParms().getLocalDbServer().getFullName();
	}

    protected String getSslPort() throws CommunicationException, PssInternalException
    {
        return String.valueOf(new SiteConfigParms().getLocalDbServer().getSslPort());
    }

	/**
	 * Both jars are copied into products/j2ee/lib/i3cache_default/ps inside the package, from
	 * source paths relative to the working directory.
	 */
	private void createFilesJars(String root) throws PssInternalException
	{
		String jarsFolder = root + "/products/j2ee/lib/i3cache_default/ps";
		String jar = "ps_in_thin.jar";
		new EnhancedFile("java/lib/" + jar).copyToFile(jarsFolder + "/" + jar);
		jar = "retroweaver-rt-2.0.jar";
		new EnhancedFile("java/3rd_party/" + jar).copyToFile(jarsFolder + "/" + jar);
	}
}
