package com.sydalia.shared.util.requests.progress.restart;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

import org.jdom.Element;

/**
 * A class named in a restart notification that carries on the request's work once the server is
 * up again; it needs a public no-argument constructor.
 */
public interface InterfaceRestartRecover
{
	void continueAfterRestart(Element request, Element response, GuiApi api) throws PssInternalException;
}
