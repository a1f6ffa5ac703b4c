/*
 * Exchanges and checks facts about a communication listener. The no-argument constructor runs on
 * the serving side: it gathers the local i3fp flag, the version file text, the site configuration
 * if it loads, the root folder and the crypt id, and serverClassFunction returns them through
 * toXml. The two-argument constructor is the client side: it sends a check request to a server and
 * port and parses the reply in init into the same fields. After that, verifyCurrentVersion,
 * getVersionMajor and the getters read those fields. Client-side instances leave m_configuration
 * null.
 */
package com.sydalia.infra.communication.services;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

public class ListenerIdCheck
	implements ServerClassInterface
{
	private static final String VERSION ="build-version";
	private static final String FOLDER = "folder";
	private static final String IS_JAVA = "is-java";
	private static final String CRYPT_ID = "crypt-id";
	
	public static final String SERVICE_ID = "in-check-listener-id";
	
	/**
	 * Set only by the client-side constructor, together with m_serverPort; both are used only as
	 * parameters of the version-mismatch exception.
	 */
	private String m_serverFullName;
	private int m_serverPort;
	private boolean m_isI3fp;
	private boolean m_isJava;
	private String m_version;
	/**
	 * Null when loading fails, and on every client-side instance; toXml then writes an empty
	 * no-i3fp element instead of the configuration.
	 */
	private SiteConfiguration m_configuration;
	private String m_folder;
	private String m_cryptId;
	
	public ListenerIdCheck() throws PssInternalException
	{
		m_isI3fp = CommunicationForI3FP.inI3FP;
		m_version = new EnhancedFile("distribution/version/psin_version_ba.txt").getAllData();
		try
		{
			m_configuration = new SiteConfiguration();
			m_configuration.load();
		}
		catch (PssInternalException e)
		{
			m_configuration = null; // not running in i3
		}
		m_folder = CommunicationRootFolder.getRootFolder();
		m_cryptId = CryptStreamFactory.getInstance().getCryptId();
	}
	
	public ListenerIdCheck(String serverFullName, int port)
		throws PssInternalException
	{
		m_serverFullName = serverFullName;
		m_serverPort = port;

		Document request = new Document(new Element("request").
				setAttribute("id", "check"));
		ClientData data = new ClientData(request);
		ClientRequestor requestor = new ClientRequestor(SERVICE_ID, serverFullName, port);
		// The check request goes out unencrypted with a 300000 timeout, and the reply stream is
		// handed straight to init.
		requestor.setTimeout(300000);
		requestor.setEncrypt(false);
		data = requestor.sendAndReceive(data);
		
		init(data.getReturnedInputStream());
		
	}
	
	/**
	 * Reads the reply that toXml writes on the other side. A missing is-java child defaults to
	 * false. A missing is-i3fp child makes getChildText return null, so equals throws a
	 * NullPointerException; only the exact text "1" sets the flag.
	 */
	private void init(InputStream in) throws PssInternalException
	{
		Element root = new XmlBuilderTraced(in).getRoot();
		m_version = root.getChildText(VERSION);
		m_folder = root.getChildText(FOLDER);
		m_isJava = XMLUtility.getChildTextAsBooleanWithDefault(root, IS_JAVA, false);
		String isI3fp = root.getChildText("is-i3fp");
		if (isI3fp.equals("1"))
			m_isI3fp = true;
		else
			m_isI3fp = false;
		m_cryptId = root.getChildText(CRYPT_ID);
	}
	
	/**
	 * Starts with a message of code 0 under the name error, then the flags, version,
	 * configuration, folder and crypt id. is-java is written as "true" whatever m_isJava holds.
	 */
	public Element toXml() 
	{
		Element result = new Element("response");
		result.addContent(new UiMessage(0).toXml("error")); 
		String isI3FP;
		if (m_isI3fp)
			isI3FP = "1";
		else
			isI3FP = "0";
		result.addContent(new Element("is-i3fp").setText(isI3FP)); 
		result.addContent(new Element(IS_JAVA).setText("true"));
		result.addContent(new Element(VERSION).setText(m_version));
		if (m_configuration == null)
			result.addContent(new Element("no-i3fp"));
		else
			result.addContent(m_configuration.toXml());
		result.addContent(new Element(FOLDER).setText(m_folder));
		result.addContent(new Element(CRYPT_ID).setText(m_cryptId));
		return result;
	}

	public void serverClassFunction(ServerClassDataInterface data) throws Exception
	{
		EnhancedInputStream ein = new EnhancedInputStream(data.getInputStream());
		// Reads the request body to its end before the reply is written.
		ein.copyTo(null);
		data.putXml(new Document(toXml()));
	}
    
	public boolean isI3fp()
	{
		return m_isI3fp;
	}

	/**
	 * length is the index of the first dot in "9.0.1", which is 1, so only the first character of
	 * m_version is compared with "9". For example "9.3.0" passes, while "10.2" gives "1" against
	 * "9" and throws. An empty m_version makes substring throw.
	 */
	public void verifyCurrentVersion()
		throws PssInternalException
	{
		int length = "9.0.1".indexOf(".");
		String serverVersion = m_version.substring(0, length);
		String currentServerVersion = "9.0.1".substring(0, length);
		if (serverVersion.equals(currentServerVersion))
			return;
		
		InfraException e = new InfraException(null, "not current version");
		e.setErrorNumber(17694);
		e.setParameter("server", m_serverFullName);
		e.setParameter("port", m_serverPort);
		e.setParameter("i3-version", currentServerVersion);
		e.setParameter("server-version", serverVersion);
		throw e;
	}

    public String getFolder()
    {
        return m_folder;
    }
	
	public String getCryptId()
	{
		return m_cryptId;
	}
	
	/**
	 * Parses the text before the first dot, so "9.0.1" gives 9. A version with no dot makes
	 * indexOf return -1 and substring throw; non-digit text throws NumberFormatException.
	 */
	public int getVersionMajor() throws PssInternalException
    {
    	String version = m_version.substring(0, m_version.indexOf('.'));
    	return Integer.parseInt(version);
	}
	
	public boolean isJava()
	{
		return m_isJava;
	}

}
