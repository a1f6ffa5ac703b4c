/*
 * Runs the main setup. handleSetup announces a combined progress total, builds SetupParameters
 * from the request and runs a SetupProcess with the request's login user id. It then writes the
 * resulting action items into the response. When called through doWork there is no GUI API, so
 * progress goes to a null guiApi and the items are not kept in a session.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.EntryActionItems;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;
import com.sydalia.shared.util.requests.progress.Progress;

import java.io.InputStream;

import org.jdom.Element;

/**
 * main setup request
 */
public class RequestSetup implements InterfaceRequestXml
{

	// constants
	// ---------
	public static final String REQUEST_TYPE = "simple-setup";

	/**
	 * Progress weights: collection and setup together make 100000 + 900000 = 1000000 units, so
	 * setup is nine tenths of the total.
	 */
	private static final int PROGRESS_COLLECTION = 100000;
	private static final int PROGRESS_SETUP = 900000;

	// InterfaceRequestXml implementation
	// ---------------------------------------------------------
	@Override
	public void doWork(final Element request, final Element response) throws Throwable
	{
		// A null guiApi is passed, which also skips saving the action items to a session.
		handleSetup(null, request, response);

	}

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	/**
	 * handle setup request
	 *
	 * @param guiApi
	 * @param request
	 * @param response
	 * @throws PssInternalException
	 */
	public static void handleSetup(GuiApi guiApi, Element request, Element response) throws PssInternalException
	{
		MainThread.setMainThread(true);
		// progress
		GuiApiProgress.updateProgress(guiApi, new Progress(PROGRESS_COLLECTION + PROGRESS_SETUP, "setup and collection"));
		GuiApiProgressSubComponent subComponent = new GuiApiProgressSubComponent(guiApi, PROGRESS_COLLECTION, "collection");

		// get setup parameters
		SetupParameters setupParameters = new SetupParameters(request);

		// create and run setup process
		subComponent = new GuiApiProgressSubComponent(guiApi, PROGRESS_SETUP, "setup");
		// getChildText returns null when the element is absent, so the user id handed to the
		// process may be null.
		String userId = request.getChildText("login-user-id");
		SetupProcess process = SetupProcess.produceAndRun(setupParameters, subComponent, userId, false);

		// action items
		ActionItems items = process.getActionItems();
		// add action items to response
		EntryActionItems.addActionItemsForGuiInResponse(items, response);
		// add action items to session
		if (guiApi != null)
		{
			// Only a GUI caller has a session to hold the items.
			items.saveToSession(guiApi);
		}
		// action item them into the response
		response.addContent(items.toXml(null));

		// Completion is reported only after both action item blocks are in the response; an
		// exception before this point skips it.
		GuiApiProgress.updateProgressCompleted(guiApi);
	}

}
