/*
 * Handles a request to run a legacy detector against one server. The request arrives as a
 * properties stream. The method records the server's credentials in the shared ServersSettings
 * registry and works out the numeric server id. It then asks a short-lived ADSession for the
 * detector result and writes that result back on the client's output stream. Failures are logged
 * with the password masked, and no reply is written when one occurs.
 */
package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADSession;
import com.sydalia.autodiscovery.client.ADSessionFactory;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.I3Util;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.logger.Level;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class DetectorServ extends AdRequestRedirectToMain
{
	@Override
	public void doWork(ServerClassDataInterface clientData, Integer proxyId) throws Exception
	{
		// Filled by getInputStreamProperties while it reads the request; its text is later passed
		// to getLegacyDetectorResult.
		StringBuffer subTasks = new StringBuffer();
		// Stays "" if reading the properties fails, so the failure log then carries an empty
		// request.
		String loggedRequest = "";
		// The flag is read up front so it can be restored once the request is done.
		boolean isInfraSess = I3Util.enableInfraSessionWrapper();
		try
		{
			InputStream in = clientData.getInputStream();
			Properties props = StringUtils.getInputStreamProperties(in, subTasks);
			// Must be computed before the credentials are used; maskPassword works on a copy, so
			// props still holds the real password when it is read below.
			loggedRequest = maskPassword(props);
			ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "DetectorServ has received request to activate a detector with the follwing data: " + loggedRequest, null);
				
			// Created outside the inner try so the finally can close it whether the lookup or the
			// detector call succeeds or throws.
			ADSession session = ADSessionFactory.createADSession(300 * 1000L, 0L);
			String detRes;
			try
			{
		
			String targetServerName = (String)props.get("target-host");
			String user = (String)props.get("user");
			String password = (String)props.get("password");
			String serverName = (String)props.get("server-name");
			ServerSettings ss = new ServerSettings(serverName, "unix", user, password);
			// Registers or replaces the credentials under server-name, with the OS type fixed to
			// "unix".
			ServersSettings.getInstance().setServerSettings(ss);
			
			Integer serverId;
			String sid = (String)props.get("server-id");
			// An explicit server-id wins over the database lookup by proxy and server-name; a
			// non-numeric value throws NumberFormatException, which the outer catch logs.
			if(sid != null) serverId = Integer.valueOf(sid);
			else serverId = DbServer.loadByProxyAndName(DbProxy.loadById(proxyId, true), serverName, false, true).getId();
			// With no target-host, the detector runs against server-name itself.
			if(targetServerName == null) targetServerName = serverName;
				
				detRes = session.getLegacyDetectorResult(serverId, targetServerName, clientData.getServiceId(), subTasks.toString(), false);
			}
			finally
			{
				session.close();
			}
			OutputStream outputstream = clientData.getOutputStream();
			outputstream.write(detRes.getBytes(ADConfig.getADConfig().getI3ListenerSessionI3Encoding()));
		}
		catch(Throwable trowable)
		{
			// Catching Throwable means the caller sees no exception; it is logged with the masked
			// request.
			ADLogger.focalLogger.log(Level.SEVERE, "1005141", new Object[] { clientData.getServiceId(), loggedRequest }, trowable);
		}
		// Runs after both a normal finish and a caught failure, so the wrapper flag ends as it
		// started.
		I3Util.setEnableInfraSessionWrapper(isInfraSess);		
	}

	// the request carries the user's password, keep it out of the log
	private static String maskPassword(Properties props)
	{
		// A null map yields "" rather than "{}".
		if(props == null) return "";
		Properties masked = new Properties();
		// putAll copies the mappings into a separate Properties, so replacing the password here
		// leaves the caller's props untouched.
		masked.putAll(props);
		// Only an existing password key is replaced, so a request without one is logged unchanged.
		if(masked.containsKey("password")) masked.put("password", "****");
		return masked.toString();
	}
}
