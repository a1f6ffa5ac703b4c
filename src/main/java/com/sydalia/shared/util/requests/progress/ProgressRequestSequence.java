package com.sydalia.shared.util.requests.progress;

import org.jdom.Element;

/**
 * A request that continues the request running in the session: after its own work it returns
 * that request's data, as the request that started it would.
 */
public abstract class ProgressRequestSequence extends GuiApi
{
	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		setRequest(request);
		performRequest(request, response);
		ProgressRequestThread thread = (ProgressRequestThread) getSessionObject(ProgressRequestThread.SESSION_NAME);
		setThread(thread);
		returnDataToGui(thread, response);
	}
}
