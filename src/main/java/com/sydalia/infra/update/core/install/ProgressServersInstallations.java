/*
 * Collects the per-server progress of an update run, keyed by server, and records the names of
 * servers that failed. In GUI mode the object is stored in the session, so print can read it back
 * and add a rowset of server rows to a response. checkErrorForFailed raises an exception when any
 * server failed. A server must be registered with addServer before its update methods run, because
 * their lookups are used without a null check.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.Update;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.jdom.Element;

public class ProgressServersInstallations 
{
	private Hashtable<DbServer, ProgressServerInstallation> 	m_servers ;
	private Set<String> 									    m_failed ;

	public ProgressServersInstallations()
	{
		m_servers = new Hashtable<DbServer, ProgressServerInstallation>() ;
		// Failed servers are kept by name, so a server that fails several times is listed once.
		m_failed = Collections.synchronizedSet(new HashSet<String>()) ;
	}
	
	public void addServer(DbServer dbServer, int updatesAmount, UpdateClassMode mode) throws PssInternalException
	{
		// Registering the same server again replaces its tracker and its progress so far.
		m_servers.put(dbServer, new ProgressServerInstallation(dbServer, updatesAmount, mode)) ;
	}
	
	public String toString()
	{
		return new EnhancedSet<ProgressServerInstallation>(m_servers.values()).toNiceString("\n") ;
	}

	public void updateServerStatus(DbServer server, Update bundle, boolean start, Throwable error, UpdatesApplyParameters parameters) throws PssInternalException 
	{
		// Only a non-null error marks the server failed; starts and successful completions just
		// update its tracker.
		if (error!=null)
		{
			m_failed.add(server.getName()) ;
		}
		ProgressServerInstallation installation = m_servers.get(server) ;
		installation.updateStatus(bundle, start, error, parameters);
	}

	public void updateServerMessage(DbServer server, UiMessage message) throws PssInternalException
	{
		ProgressServerInstallation installation = m_servers.get(server) ;
		installation.updateMessage(message) ;
	}

	public void updateServerErrorGeneral(DbServer server, Throwable error) throws PssInternalException 
	{
		m_failed.add(server.getName()) ;
		ProgressServerInstallation installation = m_servers.get(server) ;
		installation.updateErrorGeneral(error);
	}

	public void checkErrorForFailed(UpdateClassMode mode, GuiApi guiApi) throws PssInternalException 
	{
		if (m_failed.size()==0)
		{
			return ;
		}
		
		// In single-update mode the exception comes from throwError on one server taken from the
		// map. That call always throws, so the summary below is not reached.
		if (mode.isOnlyOneUpdate())
		{
			ProgressServerInstallation server = m_servers.values().iterator().next() ;
			server.throwError() ;
		}
		
		InfraException e = new InfraException(null, "some servers failed") ;
		e.setErrorNumber(mode.getFailedSummaryResource(guiApi)) ;
		e.setParameter("servers", new EnhancedSet<String>(m_failed).toNiceString()) ;
		throw e ;
	}

	public static void print(Session session, Element response, UiLanguage language) throws PssInternalException 
	{
		ProgressServersInstallations installations = (ProgressServersInstallations) session.getSessionObject(ProgressServersInstallations.class, false) ;
		// Nothing is added when no tracker was saved for this session, as happens outside GUI
		// mode.
		if (installations==null)
		{
			return ;
		}
		
		response.addContent(installations.toXml(language)) ;
	}

	public void saveToSession(GuiApi guiApi) throws PssInternalException 
	{
		if (GuiApi.isGuiMode(guiApi))
		{
			guiApi.setSessionObjectByClass(this);
		}
	}
	
	public static void deleteFromSession(GuiApi guiApi) throws PssInternalException 
	{
		if (GuiApi.isGuiMode(guiApi))
		{
			Session session = guiApi.getSession() ;
			session.removeSessionObject(ProgressServersInstallations.class.getName());
		}
	}
	
	private Element toXml(UiLanguage language) throws PssInternalException 
	{
		Element servers = new Element("rowset") ;
		for (ProgressServerInstallation server : m_servers.values())
		{
			servers.addContent(server.toXml(language)) ;
		}
		
		return servers ;
	}

	
}
