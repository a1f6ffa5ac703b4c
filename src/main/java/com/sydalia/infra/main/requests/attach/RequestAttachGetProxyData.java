/*
 * Answers an attaching main server with this proxy's details. The caller's host and port are first
 * checked as allowed. Then, with the main-thread flag set around it, a sync to the proxy runs only
 * if the registry names a different main than the caller. Pending uninstall action items abort the
 * request with an error. Otherwise the response gets the proxy database information and the login
 * method, followed by either version information or an empty not-main element.
 */
package com.sydalia.infra.main.requests.attach;

import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.main.core.attach.ProxyDbInformation;
import com.sydalia.infra.main.core.attach.ProxyLoginMethod;
import com.sydalia.infra.main.core.attach.ProxyVersionInformation;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * <b>Request:</b><br>
 * {@value #REQUEST_TYPE} <br>
 * <b>Parameters:</b>
 * <ul>
 * <li>&lt;host&gt; - host name of the attaching main server
 * <li>&lt;port&gt; - port number of the attaching main server
 * </ul>
 * <b>Response:</b>
 * <ul>
 * <li>proxy database information
 * <li>proxy login method
 * <li>proxy version information if this is the main server, otherwise &lt;{@value #NOT_MAIN}&gt;
 * </ul>
 */
public class RequestAttachGetProxyData implements InterfaceRequestXml
	{
	/*------------------ Constants -----------------*/
	/** The name for the request. */
	public static final String REQUEST_TYPE = "attach-get-proxy-data";
	
	@Override
	public void doWork(Element request, Element response) throws Throwable
		{
		Parameters parameters = new Parameters(request);
		String attachingMainName = parameters.getParameterValue("host", true);
		int attachingMainPort = parameters.getParameterValueAsInteger("port", true);
		ProxyDbInformation.verifyAllowedOnProxy(attachingMainName, attachingMainPort);
		// The flag is raised only for the sync and lowered right after, so the action item check
		// and the first two response parts run without it.
		MainThread.setMainThread(true);
		syncPreviousMainToProxy(attachingMainName, attachingMainPort);
		MainThread.setMainThread(false);
		verifyActionItems();
		response.addContent(new ProxyDbInformation(attachingMainName, attachingMainPort, false).toXml());
		response.addContent(new ProxyLoginMethod().toXml());
		if (MainInformation.isMainServer())
			{
			// On the main server the flag is set again before version information is built and is
			// left set when the request returns.
			MainThread.setMainThread(true);
			response.addContent(new ProxyVersionInformation().toXml());
			}
		else
			{
			response.addContent(new Element(NOT_MAIN));
			}
		}
	
	private void syncPreviousMainToProxy(String mainName, int mainPort) throws PssInternalException
		{
		// Clearing the cache makes the host and port comparison below read the current registry
		// values rather than cached ones.
		MainRegistryDetails.clearCache();
		// Example: if the registry holds main alpha:4000 and the caller is alpha:4000, nothing is
		// synced; a caller at beta:4000 or alpha:4001 triggers the sync.
		if (MainRegistryDetails.getInstance().getMainHost().equals(mainName) && MainRegistryDetails.getInstance().getMainPort() == mainPort)
			return;
		SyncProxy.syncToProxy(RegisteredProductInfrastructure.TYPE_MAIN.getProxy().getId(), true, false, true, false, true);
		}
	private void verifyActionItems() throws PssInternalException
		{
		// With no pending uninstall items the check passes; one or more items throw an error that
		// names the server holding the focal installation.
		if (ActionItems.getPendingItems().filterByOrigin(ActionItemOrigin.UNINSTALL).getSize() == 0)
			return;
		InfraException exception = new InfraException(null, "must complete uninstall action items before");
		exception.setParameter("server", RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getServer().getName());
		exception.setErrorNumber(11739);
		throw exception;
		}

	@Override
	public InputStream getReturnedStream() throws Throwable
		{
		return null;
		}
	/**
	 * Element name used in the response in place of version information when this server is not
	 * the main server.
	 */
	public static final String NOT_MAIN = "not-main";
	}
