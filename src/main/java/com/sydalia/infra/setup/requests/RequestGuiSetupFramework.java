package com.sydalia.infra.setup.requests;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import org.jdom.Element;

/**
 * Runs a setup handed over whole by the GUI (the framework installation), reporting its progress
 * to the GUI and keeping the resulting action items in the GUI session.
 */
public class RequestGuiSetupFramework extends GuiApiProgress
{
    public static final String REQUEST_TYPE = "gui-setup-framework";

    @Override
    public void performRequest(Element request, Element response) throws Throwable
    {
        MainThread.verifyMainJvm();
        RequestSetup.handleSetup(this, request, response);
    }
}
