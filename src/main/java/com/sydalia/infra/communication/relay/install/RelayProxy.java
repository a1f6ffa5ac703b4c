/*
 * Switches a proxy server into or out of relay mode when its relay-to-main setting changes between
 * an old and a new database record. doWork compares the two records and runs either updateToRelay
 * or rollbackRelay. Each path first writes the relay active flag into the proxy's registry copy
 * and syncs it, then asks the proxy's listener to restart, then waits up to five minutes for that
 * listener to answer again. Installing also starts a local I3FPRelay for the proxy's host and
 * port, and then pings through the proxy alias until PONG comes back; rollback stops that relay
 * instead.
 */
package com.sydalia.infra.communication.relay.install;

import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.infra.communication.relay.i3fp.I3FPRelay;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.ByteArrayInputStream;

import org.jdom.Element;

/**
 * update proxy to relay configuration 
 */

public class RelayProxy
{
	/**
	 * Settings before and after the change; the old record is read only for its relay flag, and
	 * the new one supplies the id, host, port and alias used in every request.
	 */
	private DbProxy m_oldDbProxy;
	private DbProxy m_newDbProxy;
	
	public RelayProxy(DbProxy oldDbProxy, DbProxy newDbProxy) throws PssInternalException
	{
		m_oldDbProxy = oldDbProxy;
		m_newDbProxy = newDbProxy;
	}
	
	public void doWork() throws PssInternalException
	{
		// Only a transition counts: false to true installs the relay, true to false rolls it back,
		// and equal values fall through with no action.
		if (m_oldDbProxy.getRelayToMain() == false && m_newDbProxy.getRelayToMain() == true)
		{
			updateToRelay();
			return;
		}
		
		if (m_oldDbProxy.getRelayToMain() == true && m_newDbProxy.getRelayToMain() == false)
		{
			rollbackRelay();
			return;
		}

		// relay setting unchanged
		return;
	}
	
	private void setRegistryRelayActive (boolean active) throws PssInternalException
	{
		// Takes the relay settings subtree, sets its active child to true or false, and writes it
		// under this proxy's id in the registry_proxies area; createDir makes the target path
		// first, and the sync runs only after the tree is stored.
		Element mainSettings = QuickRegistry.getTree("/registry/products/infrastructure/relay/settings/");
		mainSettings.getChild("active").setText(String.valueOf(active));
		QuickRegistry.createDir("/main/registry_proxies/proxy" + m_newDbProxy.getId() + "/registry/products/infrastructure/relay/settings/");
		QuickRegistry.setTree("/main/registry_proxies/proxy" + m_newDbProxy.getId()  + "/registry/products/infrastructure/relay/",mainSettings);
		RegistrySync registrySync = new RegistrySync();
		registrySync.setHandleDisabledProxies(true); 
		registrySync.sync();	
	}
	
	private void updateToRelay() throws PssInternalException
	{
		setRegistryRelayActive(true);
		// Order matters here: the registry change is synced before the restart request, and the
		// listener check that follows waits for the restarted listener before the ping is tried.
		sendRequestToSwitch("in-restart-proxy");
		new I3FPRelay(m_newDbProxy.getFullName(),m_newDbProxy.getPort()).start();		
		tryToConnectToServer ("install");		
		checkServerCanGetToI3FP();	
	}
	
	private void rollbackRelay() throws PssInternalException 
	{
		setRegistryRelayActive(false);
		sendRequestToSwitch("in-restart-proxy");
		I3FPRelay.stopServer(m_newDbProxy.getFullName());
		tryToConnectToServer ("rollback");		
	}
	
	/**
	 * Up to 20 attempts 5 seconds apart, so there are at most 19 sleeps, about 95 seconds, before
	 * the last InfraException is rethrown; other PssInternalException types are not retried.
	 */
	private void checkServerCanGetToI3FP() throws PssInternalException
	{
		// try 20 times with 5 seconds delay
		int currTry = 1;
		while (true)
		{
			try
			{
				checkServerCanGetToI3FPOnce();
				return;
			}
			catch (InfraException e)
			{
				if (currTry >= 20)
					throw e;

				EnhancedTime.sleep(5000);
				++currTry;
			}
		}
	}

	private void checkServerCanGetToI3FPOnce() throws PssInternalException
	{
		String result;
		
		try
		{
			ClientData cd = null;
			ClientRequestor cr = null;

			// Sends the text PING with code in-ping-pong to the alias /proxy/<id>/main (for id 7
			// that is /proxy/7/main) and reads the whole reply as a string; any failure while
			// sending or reading becomes one InfraException.
			cd = new ClientData(new ByteArrayInputStream("PING".getBytes("UTF-8")));
			
			String alias = "/proxy/" + m_newDbProxy.getId() + "/main";

			cr = new ClientRequestor("in-ping-pong",alias);
			cd = cr.sendAndReceive(cd);
			result = new EnhancedInputStream(cd.getReturnedInputStream()).loadToString();

		}
		catch (Exception e)
		{
			throw new InfraException(e,"error trying to findout if server can get to i3 FocalPoint");
		}
		
		RelayLogger.fine("result from ping i3fp is: (" + result + ")");

		// PONG anywhere in the reply is enough; otherwise the InfraException thrown here is caught
		// by the retry loop above.
		if (result.indexOf("PONG") == -1)
			throw new InfraException(null,"server (" + m_newDbProxy.getAlias() + ") cannot connect to main i3.");
	}
	
	private void tryToConnectToServer(String operation) throws PssInternalException
	{
		// Polls every 5 seconds for up to 5 minutes, sleeping before each check, so the first
		// check comes about 5 seconds in and roughly 60 fit before the InfraException naming the
		// operation is thrown.
		long untilTime = System.currentTimeMillis() + 5 * 60 * 1000; // 5 minutes 
		while (System.currentTimeMillis() < untilTime)
		{
			EnhancedTime.sleep(5000);
			if (new Verifier().isListenerUp(m_newDbProxy.getFullName(), m_newDbProxy.getPort()))
				return;
		}

		throw new InfraException(null,"relay " + operation + " on server (" + m_newDbProxy.getAlias() + ") failed,i3 listener did not start");
	}

	private void sendRequestToSwitch(String switchMessageCode) throws PssInternalException
	{
		try
		{
			ClientData cd;
			ClientRequestor cr;

			cd = new ClientData(new ByteArrayInputStream("dummy".getBytes("UTF-8")));
			cr = new ClientRequestor(switchMessageCode, m_newDbProxy.getFullName(), m_newDbProxy.getPort());
			cd = cr.sendAndReceive(cd);
			new
				EnhancedInputStream(cd.getReturnedInputStream()).copyTo(null);

		}
		catch (Exception e)
		{
			// Only a connect failure stops the install or rollback; any other error is logged at
			// fine level and the caller carries on.
			if (CommunicationConnectException.isConnectError(e))
				throw new InfraException(e, "cannot connect to server (" + m_newDbProxy.getFullName() + ")");

			// This exception for the switch request may fail
			// since we stop the listener that received this switch request
			RelayLogger.fine("This exception might happen since we stop the listener", e);
		}
	}	
	
}
