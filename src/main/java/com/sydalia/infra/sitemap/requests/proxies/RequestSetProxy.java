/*
 * Handles "set-proxy". It first checks that the user holds execute-level administration on the
 * proxy, then loads the proxy twice. One copy keeps the old state, and the other takes the alias,
 * full name, URL and both relay flags from the request. RelayProxy acts on the old/new pair, the
 * new values are stored, and the proxy is synced.
 */
package com.sydalia.infra.sitemap.requests.proxies;

import com.sydalia.infra.communication.relay.install.RelayProxy;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestSetProxy implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "set-proxy";

	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		int proxyId = Integer.parseInt(XMLUtility.getChildTextMandatory(request, "proxy-id"));
		String userId = XMLUtility.getChildTextMandatory(request, "login-user-id");
		User user = User.loadById(userId);
		// The permission check comes before any load of the proxy, so a refused user triggers no
		// proxy reads or changes.
		user.verifyPermissionOnI3TechnologySpecificProxy(UserPermissionsManager.ADMINISTRATE_EXECUTE, proxyId);
		DbProxy oldDbProxy = DbProxy.loadById(proxyId, true);
		oldDbProxy.load();
		DbProxy newDbProxy = DbProxy.loadById(proxyId, true);
		{
			newDbProxy.setAlias(XMLUtility.getChildTextMandatory(request, "proxy-alias"));
			newDbProxy.setFullName(XMLUtility.getChildTextMandatory(request, "proxy-full-name"));
			newDbProxy.setUrl(XMLUtility.getChildTextMandatory(request, "proxy-url"));
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
			// such as "T", gives false.
			newDbProxy.setRelayToMain(Boolean.parseBoolean(XMLUtility.getChildTextMandatory(request, "proxy-relay-to-main")));
			newDbProxy.setRelayToServers(Boolean.parseBoolean(XMLUtility.getChildTextMandatory(request, "proxy-relay-to-server")));
			// RelayProxy receives both the old and new settings and runs before update() writes
			// the new values.
			new RelayProxy(oldDbProxy, newDbProxy).doWork();
			newDbProxy.update();
		}
		// The sync is reached only when RelayProxy and the update have both completed without
		// throwing.
		SyncProxy.syncToProxy(proxyId, true, false, false, true, true);
	}

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
