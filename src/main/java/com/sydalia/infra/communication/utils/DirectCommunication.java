/*
 * Checks and disables direct routing on the database server given at construction.
 * checkDirectToServer asks that server whether it can reach another server, named by name and
 * port. disable writes a disable_direct_routing file into the relative config folder on that
 * server. The two methods share only m_dbServer and need no order of calls.
 */
package com.sydalia.infra.communication.utils;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationConsts;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.ConfigFilesUpdater;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

public class DirectCommunication
{
	private DbServer m_dbServer;

	public DirectCommunication(DbServer dbServer)
		throws PssInternalException
	{
		m_dbServer = dbServer; 
	}
	
	public boolean checkDirectToServer(DbServer toServer)
		throws PssInternalException
	{
		// Addressed as /server_id/ plus the id of m_dbServer, so the request goes to that server;
		// toServer appears only in the payload.
		ClientRequestor requestor = new ClientRequestor(
				"in-check-direct-communication",
				"/server_id/" + m_dbServer.getId());
	
		Element input = new Element("server");
		input.addContent(new Element("name").setText(toServer.getName()));
		input.addContent(new Element("port").setText(Integer.toString(toServer.getPort())));
		ClientData data = new ClientData(new Document(input));
		
		InputStream result = requestor.sendAndReceive(data).getReturnedInputStream();
		
		Element enabled = new XmlBuilderTraced(result).getRoot();
		// Errors at any level of the reply throw before the flag is read. A missing
		// communication-ok child, or any text other than "true" ignoring case, gives false.
		XmlAnswer.checkNoErrorAllLevels(enabled);
		return new Boolean(enabled.getChildText("communication-ok"));
	}
	
	public void disable()
		throws PssInternalException 
	{
		
		// create file on target server.
		InputStream in = new EnhancedString("disable").getInputStream();
		// The file holds the word "disable" and uses the same marker name that
		// RequestDisableDirectRout creates and deletes.
		ConfigFilesUpdater updater = new ConfigFilesUpdater(in, "disable_direct_routing");
		String targetFolder =  new EnhancedFile(CommunicationConsts.PATH_RELATIVE_CONFIG).
												getStandardName(false, false);
		updater.setTarget(m_dbServer);
		updater.handleServer(targetFolder);
	}
}
