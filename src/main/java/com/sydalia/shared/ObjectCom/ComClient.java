/*
 * Sends an XML document as a request under a message ID, optionally with an alias, and returns the
 * XML document of the reply, by way of ClientRequestor and ClientData.
 */
package com.sydalia.shared.ObjectCom;

import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.sync.core.SyncRegistryProperties;

import org.jdom.Document;

public class ComClient
{

	// Instance variables -------------------------------------------
	protected String msgID;
	protected String alias = null;

	// Constructors --------------------------------------------------

	public ComClient(String _msgID)
	{
		msgID = _msgID;
	}

	public ComClient( String _msgID, String _alias)
	{
		msgID = _msgID;
		alias = _alias;
	}

	protected Document sendXML(Document msg) 
		throws Exception
	{
		ClientRequestor cq;
		// Without an alias the requestor is built from the message ID alone; msgID must be
		// non-null, since its prefix also decides the timeout.
		if (alias == null)
			cq = new ClientRequestor(msgID);
		else
			cq = new ClientRequestor(msgID,alias);
		ClientData cd = new ClientData(msg);
		// Messages other than "in-sync" ones use the notify-only timeout
		if (!msgID.startsWith("in-sync"))
          cq.setTimeout(SyncRegistryProperties.getInstance().getNotifyOnlyTimeout()); 
		ClientData resp = cq.sendAndReceive(cd);
		return resp.getReturnedXml();
	}

}
