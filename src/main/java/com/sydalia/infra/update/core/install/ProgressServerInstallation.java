/*
 * Tracks install progress and status for one database server and renders it as an XML row. The
 * constructor sizes the progress so that each update takes an equal share between the mode's
 * startup and completion percentages. updateStatus moves the bar when an update finishes and sets
 * the shown message. A failure reported through updateStatus or updateErrorGeneral marks the
 * server failed for good, which overrides status, color and description in toXml. throwError turns
 * the current message into an exception.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.Update;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.Progress;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

public class ProgressServerInstallation 
{
	/**
	 * Units per update for each percent of progress; the extra factor of 100 in the total makes
	 * startup offsets divide without remainder.
	 */
	private static final int UPDATE_WEIGHT = 100 ;

	public static final String PROGRESS_DESCRIPTION			= "progress-description" ;
	public static final String PROGRESS_DESCRIPTION_CLICK	= "progress-description-click" ;
	public static final String ID							= "id" ;
	
	private DbServer 	 m_server ;
	private Progress 	 m_progress ;
	private int 	     m_updatesCompleted ;
	private boolean      m_isFailed ;

	public ProgressServerInstallation(DbServer dbServer, int updatesAmount, UpdateClassMode mode) throws PssInternalException
	{
		m_server = dbServer ;
		// With no updates the bar has a fixed total of 100, sits at the startup percent, and shows
		// the mode's not-started message.
		if (updatesAmount==0)
		{
			m_progress = new Progress (UPDATE_WEIGHT, "startup progress") ;
			m_progress.setCurrent(mode.getProgressStartupPercent(), "mode startup") ;
			m_progress.setUiMessage(new UiMessage(mode.getNotStartedResource())) ;
		}
		else
		{
			// Example: 3 updates with a 10% startup give total 30000 and current 3000.
			int total = UPDATE_WEIGHT*updatesAmount*100 ;
			int current = total*mode.getProgressStartupPercent()/100 ;
			m_progress = new Progress (total, m_server + " progress") ;
			m_progress.setCurrent(current, "mode startup") ;
		}
		
		m_updatesCompleted = 0 ;
		m_isFailed = false ;
	}
	
	
	public String toString()
	{
		try
		{
			return m_server.getName() + " " + m_progress.toString() ;
		}
		catch (Exception e)
		{
			return super.toString() ;
		}
	}

	public void updateStatus(Update update, boolean startingUpdateApply, Throwable error, UpdatesApplyParameters parameters) throws PssInternalException 
	{
		UiMessage message = new UiMessage() ;
		message.setParameter("server", m_server.getName()) ;
		message.setParameter("update", update.getId().toString()) ;
		if (startingUpdateApply)
		{
			message.setCode(parameters.getMode().getInProgressResource()) ;
		}
		else
		{
			// Only a finished update advances the bar; the starting call just changes the message.
			m_updatesCompleted++ ;
			m_progress.setCurrent(getCurrentProgress(parameters.getMode()), "update " + update + " completion") ;
			if (error==null)
			{
				message.setCode(parameters.getMode().getCompleteResource()) ;
			}
			else
			{
				// m_isFailed is never reset, so one failed update keeps the server FAILED even if
				// later updates succeed.
				m_isFailed = true ;
				String errorText = PssInternalException.getError(error).getText(parameters.getLanguage(), false) ;
				if (errorText==null) errorText = "null" ;
				message.setParameter("error", errorText) ;
				message.setCode(parameters.getMode().getFailedResource()) ;
			}
		}
	
		m_progress.setUiMessage(message) ;
	}
	
	public void updateMessage(UiMessage message)
	{
		m_progress.setUiMessage(message) ;
	}

	public void updateErrorGeneral(Throwable error) throws PssInternalException 
	{
		UiMessage message = new UiMessage(21341, "general error on server") ;
		message.setParameter("server", m_server.getName()) ;
		m_isFailed = true ;
		// Unlike updateStatus, this shows the raw exception message rather than localized error
		// text.
		String errorText = error.getMessage() ;
		if (errorText==null) errorText = "null" ;
		message.setParameter("error", errorText) ;
		m_progress.setUiMessage(message) ;
	}
	
	private int getCurrentProgress(UpdateClassMode mode) 
	{
		// Each completed update adds UPDATE_WEIGHT times the percentage gap. Example: startup 10,
		// complete 100, 3 updates gives total 30000 and startup 3000. After all three, 3000 +
		// 3*100*90 = 30000, the full total.
		int stepSize = mode.getProgressCompletePercent() - mode.getProgressStartupPercent() ;
		int startup = (m_progress.getTotal()*mode.getProgressStartupPercent()/100) ;
		return startup + m_updatesCompleted*UPDATE_WEIGHT*stepSize;
	}

	public Element toXml(UiLanguage language) throws PssInternalException 
	{
		Element server = new Element("row") ;
		server.addContent(new Element(ID).setText(Integer.toString(m_server.getId()))) ;
		server.addContent(new Element("name").setText(m_server.getName())) ;
		server.addContent(new Element("proxy").setText(m_server.getProxy().getAlias())) ;
		server.addContent(new Element("status").setText(getStatusCode())) ;
		server.addContent(new Element("color").setText(getStatusColor())) ;
		server.addContent(new Element("progress").setText(Integer.toString(m_progress.getCurrentPercent()))) ;
		server.addContent(new Element(PROGRESS_DESCRIPTION).setText(m_progress.getUiMessage().getTextSafe(language, false))) ;
		server.addContent(new Element(PROGRESS_DESCRIPTION_CLICK).setText(getDescriptionIncludingClick(language))) ;
		return server ;
	}
	
	private String getDescriptionIncludingClick(UiLanguage language) throws PssInternalException 
	{
		// A failed server shows a fixed click-for-details text instead of the progress message.
		if (m_isFailed)
		{
			return new UiMessage(21327, "click for details").getText(language, false);
		}
		
		return m_progress.getUiMessage().getTextSafe(language, false);
	}


	private String getStatusCode() 
	{
		// Failure takes precedence over completion, so a finished but failed server reports
		// FAILED.
		if (m_isFailed) return "FAILED" ;
		if (m_progress.isCompleted()) return "COMPLETED" ;
		return "APPLYING" ;
	}

	private String getStatusColor() 
	{
		if (m_isFailed) return "red" ;
		if (m_progress.isCompleted()) return "green" ;
		return "blue" ;
	}

	public void throwError() throws PssInternalException 
	{
		InfraException e = new InfraException(21353, "server apply failed") ;
		e.setParameter("server", m_server.getName()) ;
		// Always throws, and its details carry whatever message was last set on the progress.
		e.setParameter("details", m_progress.getUiMessage().getTextSafe()) ;
		throw e ;
	}
}
