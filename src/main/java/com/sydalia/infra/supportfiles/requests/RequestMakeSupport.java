/*
 * Handles the GUI request that builds a support file. It reads the mode, the support type and a
 * list of server ids, then runs SupportManager, which returns the file name. The name is both
 * returned in the response and stored in the session under "support-file-name", where
 * RequestRemoveSupportFile later reads it.
 */
package com.sydalia.infra.supportfiles.requests;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.supportfiles.core.SupportManager;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

public class RequestMakeSupport extends GuiApiProgress
{
	@Override
	public void performRequest(Element requestElement, Element responseElement) throws PssInternalException
	{
		String mode = getRequestParameterValue("mode");
		// Unlike mode and servers, the support type is read directly from the request element's
		// child rather than through the request-parameter helper.
		String supportType = getRequest().getChildText("support-type");
		DbServers selectedServersList = getServers(requestElement);
		
		SupportManager sm = new SupportManager(this, mode, supportType, selectedServersList, null);
		String supportFileName = sm.doWork();
		responseElement.addContent(new Element("file-name").setText(supportFileName));
		
		// This key must match the one RequestRemoveSupportFile reads, or deletion gets no file
		// name.
		setSessionObject("support-file-name", supportFileName);
	}

	/**
	 * Loads one DbServer per "id" child of the servers parameter; addIfNotExists collapses
	 * repeated ids. A non-numeric id makes Integer.parseInt throw NumberFormatException, which is
	 * not caught here.
	 */
	private DbServers getServers(Element request) throws PssInternalException
	{
		DbServers dbServers = new DbServers();
		Element serversElement = getRequestParameter("servers");
		for (Element serverId : XMLUtility.getChildren(serversElement, "id"))
		{
			Integer id = Integer.parseInt(serverId.getText());
			DbServer dbServer = DbServer.loadById(id, true);
			dbServers.addIfNotExists(dbServer);
		}
		return dbServers;
	}
}
