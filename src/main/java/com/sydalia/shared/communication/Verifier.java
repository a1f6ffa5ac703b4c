/*
 * Checks whether a remote listener or agent is alive by sending a PING request through
 * ClientRequestor and expecting a reply that starts with PONG. For a listener it can then ask the
 * listener to identify itself. sendPingRequest stores the text after PONG and checkListenerId
 * stores the identity flag, so getFolder and isI3FP only reflect an earlier verifyListener call on
 * the same instance. The boolean variants wrap the verify methods, turning failures into false and
 * logging them at fine level.
 */
package com.sydalia.shared.communication;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.jdom.Document;
import org.jdom.Element;

/**
* a tool to verify whether a listener or agent is up.
*/
public class Verifier
{
	/**
	 * Caps the bytes read from a ping reply; anything past 1000 bytes is never read.
	 */
	private static final int MAX_LEN = 1000;
	/**
	 * Set only by a successful sendPingRequest and null before that.
	 */
	private String m_pingResultFolder ;
	/**
	 * Set only by checkListenerId, so it stays false after a ping-only verification.
	 */
	private boolean m_isI3FP;
	/**
	 * Null unless set; sendPingRequest hands it to every ping requestor it builds.
	 */
	private String m_encryptionFolder = null;

	/**
	* set encryption folder for ping
	*/
	public void setEncrytionFolder(String fullPath)
	{
		m_encryptionFolder = fullPath;
	}
	
	/**
	 * is listener up on <remoteServerFullName:port> can connect to i3 focal point
			@param remoteServerFullName listener address
			@param port listener port
			@return true if can connect .
	 */
	public static boolean canGetToI3FP(String remoteServerFullName, int port) throws CommunicationException
	{
		// Any exception from the check, not only a CommunicationException, yields false.
		try
		{
			verifyGetToI3FP(remoteServerFullName, port);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * verify listener up on <remoteServerFullName:port> can connect to i3 focal point
			@param remoteServerFullName listener address
			@param port listener port
	 */
		public static void verifyGetToI3FP(String remoteServerFullName, int port) throws PssInternalException
		{
			InputStream in;
			
			try
			{
				in = new ByteArrayInputStream("PING".getBytes("UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				throw new CommunicationException("encoding problem",e);
			}
			ClientData data = new ClientData(in);
			
			ClientRequestor req = new ClientRequestor("in-ping-i3fp", remoteServerFullName, port);
			// A failure while sending lies outside the try below and propagates without being
			// converted.
			data = req.sendAndReceive(data);
			try
			{
				// An unparseable reply and an error reported anywhere in the XML answer both end
				// in the catch below.
				Element result = new XmlBuilderTraced(data.getReturnedInputStream()).getRoot();
				// in case there is an answer then its xml answer
				XmlAnswer.checkNoErrorAllLevels(result);
			}
			catch(Exception e)
			{
				// The error is tagged with number 17624 and carries the server and port as
				// parameters.
				CommunicationException communicationException = new CommunicationException("server " + remoteServerFullName +  " cannot connect to i3 FocalPoint",e);
				communicationException.setErrorNumber(17624);
				communicationException.setParameter("server",remoteServerFullName);
				communicationException.setParameter("port",port);
				
				throw communicationException;
			}
		}

	/**
	* verify is I3fp
	*/
	public void verifyI3FP() throws Exception
	{
		SiteConfigParms site = new SiteConfigParms();
		// Passes false as the encryption flag, so this ping is sent unencrypted.
		sendPingRequest(site.getI3FPServerAddress(), site.getI3FPServerPort(), false);
	}

	/**
	 * check if the i3 FocalPoint listener is up. <br>
	*/
	public boolean isI3fpUp() throws PssInternalException
	{
		SiteConfigParms site = new SiteConfigParms();
		return isListenerUp(site.getI3FPServerAddress(), site.getI3FPServerPort());
	}
	/**
	* verify is remote listener is up
	*/
	public boolean isListenerUp(String remoteFullName,int port) throws PssInternalException
	{
		try
		{
			verifyListener(remoteFullName,port);
			return true;
		}
		catch(CommunicationException e)
		{
			// Only CommunicationException is turned into false; other PssInternalException
			// failures still propagate.
			new CommunicationLogger("IN").logFine("listener (" + remoteFullName + ":" + port + ")is down", e);
			return false;
		}
	}
	/**
	* verify listener to check if its alive at all
	*/
	public void verifyListener(String remoteFullName,int port) throws PssInternalException
	{
		// Defaults to a ping with no identity check and encryption off.
		verifyListener(remoteFullName,port, true, false);
	}

	/**
	* verify listener to check if its alive at all
	*/
	public void verifyListener(String remoteFullName,int port, boolean pingOnly, boolean ensureSameEncryption) throws PssInternalException
	{
		// The ping runs first, so a failed ping throws before the identity check is attempted.
		sendPingRequest(remoteFullName, port, ensureSameEncryption);
		if(!pingOnly)
			checkListenerId(remoteFullName,port);
	}

	/**
	* verify agent to see that its up
	*/
	public boolean isAgentUp(String alias)
	{
		try
		{
			verifyAgentUp(alias);
			return true;
		}
		catch(Exception e)
		{
			new CommunicationLogger("IN").logFine("check agent status returned error",e);
			return false;
		}
	}

	/**
	* verify agent to see that its up
	*/
	public void verifyAgentUp(String alias) throws CommunicationException
	{
		// Passes a null connect timeout through to the requestor.
		verifyAgentUp(alias,(Integer)null);
	}

	/**
	* verify agent to see that its up
	*/
	public void verifyAgentUp(String alias, Integer connectTimeOut) throws CommunicationException
	{
		try
		{
			ClientRequestor cr = new ClientRequestor("in-ping-pong", alias);

			// Failures in building the requestor or pinging are both rewrapped below as the agent
			// being down.
			verifyAgentUp(cr, connectTimeOut);
		}
		catch(Exception e)
		{
			throw new CommunicationException("agent (" + alias + ") is down", e);
		}
	}

	/**
	* verify local agent to see that it is up
	*/
	public boolean isLocalProductUp(String productCode)
	{
		try
		{
			PortsData pd = new PortsData();
			// The local product's port comes from PortsData, and the ping goes to the loopback
			// address.
			int port = pd.getProductPort(productCode);
			ClientRequestor cr = new ClientRequestor("in-ping-pong", "127.0.0.1", port);
			verifyAgentUp(cr);
			return true;
		}
		catch(Exception e)
		{
			new CommunicationLogger("IN").logFine("check agent status returned error",e);
			return false;
		}
	}

	private void verifyAgentUp(ClientRequestor cr) throws PssInternalException , IOException
	{
	    verifyAgentUp(cr,null);
	}
	private void verifyAgentUp(ClientRequestor cr, Integer connectTimeOut) throws PssInternalException , IOException
	{
		String str = "PING";
		InputStream in = new ByteArrayInputStream(str.getBytes("UTF-8"));
		ClientData cd = new ClientData(in);
		// The read timeout is fixed at 30000, while the connect timeout may be null.
		cr.setTimeout(30000);
		cr.setConnectTimeOut(connectTimeOut);
		
		cd = cr.sendAndReceive(cd);
		EnhancedInputStream ein = new EnhancedInputStream(cd.getReturnedInputStream());
		// Reads the whole reply; only its prefix is checked, so text after PONG is accepted.
		String result = ein.loadToString();
		if(!result.startsWith("PONG"))
			throw new CommunicationException("listener is not i3 listener. ping result is (" + result + ")");
	}


	private void sendPingRequest(String remoteFullName,int port, boolean ifDummyNotifiyAnyway) throws PssInternalException
	{
		ClientData cd;
		String str = "PING";
		
		try
		{
			cd = new ClientData(new ByteArrayInputStream(str.getBytes("UTF-8")));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new CommunicationException("encoding problem",e);
		}
		
		ClientRequestor cr = new ClientRequestor("in-ping-pong", remoteFullName, port);
		cr.setTimeout(30000);
		// The caller's flag decides whether this ping is encrypted.
		cr.setEncrypt(ifDummyNotifiyAnyway);
		cr.setEncryptionFolder(m_encryptionFolder);
		
		cd = cr.sendAndReceive(cd);
		InputStream in = cd.getReturnedInputStream();
		byte[] buffer = new byte[MAX_LEN];
		int left = buffer.length;
		int got = 0;
		int n;
		try
		{
			// Reads until end of stream or until the buffer is full; for example, a 1200-byte
			// reply stops after 1000 bytes, with got equal to 1000.
			while((n = in.read(buffer, got, left)) != -1)
			{
				got += n;
				left -= n;
				
				if(left <= 0)
					break;
			}
			in.close();
		}
		catch (IOException e)
		{
			throw new CommunicationException("io error during result - might be port is busy", e);
		}
		
		// The reply bytes are decoded with the platform default charset. The text after the
		// four-letter PONG becomes the folder, so a reply of PONGabc stores abc.
		String result = new String(buffer, 0, got);
		if(!result.startsWith("PONG"))
			throw new CommunicationException("the port is busy (got a result that was different from PONG. result was(" + result + ") )");

		// the text following "PONG" is the remote folder
		m_pingResultFolder = result.substring(4);
	}
	
	/**
	 * check listener id
	*/
	private void checkListenerId(String remoteFullName,int port) throws PssInternalException
	{
		// Sends an identity request with root request and id check, without encryption.
		Document doc = new Document(new Element("request").setAttribute("id", "check"));
		ClientData cd = new ClientData(doc);
		ClientRequestor cr = new ClientRequestor("in-check-listener-id", remoteFullName, port);
		cr.setEncrypt(false);
		
		cd = cr.sendAndReceive(cd);
		
		String allData = null;
		String result;
		try
		{
			allData = new EnhancedInputStream(cd.getReturnedInputStream()).loadToString();
			XmlBuilder builder = XmlBuilder.loadString(allData);
			Element tmp = builder.getRoot();
			// A missing is-i3fp child raises an exception that is reported below together with the
			// raw reply.
			result = tmp.getChild("is-i3fp").getText();
		}
		catch (Exception e)
		{
			String error = "error during building xml result - might be port is busy.";
			if(allData != null)
				error += ". received data is \n" + allData;
			throw new CommunicationException(error, e);
		}
		// Only the exact text 0 means false; any other value, including empty text, sets the flag
		// true.
		if(result.equals("0"))
		{
			m_isI3FP = false;
		}
		else
		{
			m_isI3FP = true;
		}

	}

	public String getFolder()
	{
		return m_pingResultFolder;
	}

	public boolean isI3FP()
	{
		return m_isI3FP;
	}

	public boolean isI3fpMachine(boolean resultForNoI3fpFile) throws PssInternalException
	{
		// The result depends on i3fp.xml in the config path; when the file is absent, the caller's
		// default is returned without reading SiteConfigParms.
		String i3fpFilePath = CommunicationConsts.PATH_CONFIG + File.separator + "i3fp.xml";
        File file = new File(i3fpFilePath);
        if(!file.exists())
        	return resultForNoI3fpFile;

		SiteConfigParms siteConfigParms = new SiteConfigParms();
		// When the file exists, the answer is whatever SiteConfigParms reports.
		if(siteConfigParms.isI3fpMachine())
			return true;
		return false;
	}
}
