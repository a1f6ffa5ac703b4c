package com.sydalia.shared.util.cli;

import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;

import java.io.InputStream;

import org.jdom.Element;

public abstract class ProductCliAction implements InterfaceRequestXml
{
    // ------------------------------------------------------------------------------------------------------------
	// Members
	private SetupParameters m_parameters;
	private UiMessages m_messages;

    // ------------------------------------------------------------------------------------------------------------
    // Abstract

    /**this method is called for verifying user permission before executing the CLI call
     * */
    protected abstract void verifyPermission() throws PssInternalException;

    /**this method is called for executing the CLI action
     * */
    protected abstract void doCli() throws PssInternalException;

	// ------------------------------------------------------------------------------------------------------------
	// Public Interface
    /**get setup parameters
     *
     * @return setup parameters
     */
    protected SetupParameters getParameters()
    {
        return m_parameters;
    }

    /**
     * Final, so every CLI action runs the same order: parse parameters, check permission, run the
     * action, then return the collected messages.
     */
    @Override
	public final void doWork(Element inp_input, Element out_output) throws Throwable
	{
		// Parameters are parsed before verifyPermission because subclasses read their credentials
		// from them through getUserPermissionsManager.
		m_parameters = new SetupParameters(inp_input, true);
		// A new message list for each call, so messages from an earlier call are not returned
		// again.
		m_messages = new UiMessages();
        //verify user permission
        verifyPermission();

        doCli();

        //return messages
        out_output.addContent(m_messages.toXml().detach());
	}


	/**add message to return to the client. This can be used to add warnings or errors if they exists
	 *
	 * @param inp_message the message to return to client
	 * @throws PssInternalException exception
	 */
	protected void addMessage(UiMessage inp_message) throws PssInternalException
	{
		// Works only during doWork, because m_messages is first created there.
		m_messages.add(inp_message);
	}

    @Override
	public InputStream getReturnedStream() throws Throwable
	{
		// This action returns no stream; its result is the messages element added to the output.
		return null;
	}

	// ------------------------------------------------------------------------------------------------------------
	// Implementation
	protected UserPermissionsManager getUserPermissionsManager() throws PssInternalException
	{
		// Reads the user and the encrypted password from the parameters parsed in doWork, so call
		// it only from verifyPermission or doCli.
		String l_password = m_parameters.getPasswordParameterValueAsEncrypted("i3-encrypted-password", true);
		String l_userName = m_parameters.getParameterValue("i3-user", true);
        return new UserPermissionsManager(l_userName, l_password);
	}
}
