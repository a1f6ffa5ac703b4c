package com.sydalia.infra.main.requests.installer;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.main.core.attach.Detach;
import com.sydalia.infra.setup.core.EntryActionItems;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

/**
 * <p>
 * Detaches the proxy with the given alias.
 * 
 * <p>
 * Request Details
 * <ul>
 * <li><b>Request Type:</b> {@value #REQUEST_TYPE}
 * <li><b>Request Parameters:</b>
 * <ul>
 * <li>&lt;alias&gt; - the proxy alias
 * </ul>
 * </ul>
 */
public class RequestDetach extends GuiApiProgress
	{
	/** The request. */
	public static final String REQUEST_TYPE = "detach";
	
	/**
	 * Detaches the proxy named by alias, saves the resulting action items in the session and
	 * returns them in the response before progress is marked completed.
	 */
	@Override
	public void performRequest(Element request, Element response) throws Throwable
		{
		String alias = XMLUtility.getChildTextMandatory(request, "alias");
		ActionItems actionItems = new Detach(alias, this, false).invoke();
		actionItems.saveToSession(this);
		// store the new action items in the XML response
		EntryActionItems.addActionItemsForGuiInResponse(actionItems, response);
		GuiApiProgress.updateProgressCompleted(this);
		}
	}
