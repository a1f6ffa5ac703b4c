package com.sydalia.infra.main.requests.installer;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.main.core.attach.Attach;
import com.sydalia.infra.setup.core.EntryActionItems;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

/**
 * <p>
 * Attaches the server at the given host and port.
 * 
 * <p>
 * Request Details
 * <ul>
 * <li><b>Request Type:</b> {@value #REQUEST_TYPE}
 * <li><b>Request Parameters:</b>
 * <ul>
 * <li>&lt;host&gt; - the host
 * <li>&lt;port&gt; - the port
 * <li>&lt;i3-user&gt; - the username
 * <li>&lt;i3-encrypted-password&gt; - the encrypted password
 * </ul>
 * </ul>
 */
public class RequestAttach extends GuiApiProgress
	{
	/** The request. */
	public static final String REQUEST_TYPE = "attach";
	
	/**
	 * Attaches the server at host and port with the given credentials, keeps the resulting action
	 * items in the session and returns them to the GUI. Any missing parameter fails before
	 * attaching starts.
	 */
	@Override
	public void performRequest(Element request, Element response) throws Throwable
		{
		String hostname = XMLUtility.getChildTextMandatory(request, "host");
		int port = XMLUtility.getChildTextMandatoryAsInt(request, "port");
		String userName = XMLUtility.getChildTextMandatory(request, "i3-user");
		String encryptedPassword = XMLUtility.getChildTextMandatory(request, "i3-encrypted-password");
		
		ActionItems actionItems = new Attach(this, hostname, port, null, "crypt", userName, encryptedPassword, true, false, null).invoke(false);
		actionItems.saveToSession(this);
		// store the new action items in the XML response
		EntryActionItems.addActionItemsForGuiInResponse(actionItems, response);
		GuiApiProgress.updateProgressCompleted(this);
		}
	}
