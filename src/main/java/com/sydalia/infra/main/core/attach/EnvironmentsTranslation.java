package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.PwDbResultSetQuery;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.streams.EnhancedObjectStream;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Keeps id's matching for new environments being attached 
 * 
 */
public class EnvironmentsTranslation implements Serializable
{
	/**
	 * for serialization
	 */
	static final long serialVersionUID = 6235981782355160161L;

	/**
	 *  xml for related db queries
	 */
	private static final String QUERIES_FILE = "in_attach_translation.xml";
	
	// translations
	private HashMap<Integer, Integer> m_environmentTranslations;
	private HashMap<Integer, Integer> m_apptierTranslations;
	
	/**
	 * Constructor
	 *
	 */
	public EnvironmentsTranslation()
	{
		m_environmentTranslations = new HashMap<Integer, Integer>();
		m_apptierTranslations = new HashMap<Integer, Integer>();
	}
	
	/**
	 * Read a translation object from a stream
	 *
	 */
	public static EnvironmentsTranslation produce(InputStream in)
	  throws PssInternalException
	{
		EnvironmentsTranslation translation = 
				  (EnvironmentsTranslation)EnhancedObjectStream.getObjectFromStream(in);
		return translation;
	}
  
	/**
   * Add Environments translation
	 * 
	 * @param int proxyId
	 * @param int mainId
	 * @throws PssInternalException 
	 */
  public void addEnvironmentTranslation(int proxyId, int mainId) 
    throws PssInternalException
	{
  	m_environmentTranslations.put(proxyId, mainId);
  }
  
	/**
   * Add AppTier translation
   * Only when main environment is included in Environment translation
	 * 
	 * @param int proxyId
	 * @param int mainId
	 * @throws PssInternalException 
	 */
  public void addAppTierTranslation(int proxyId, int mainId)
    throws PssInternalException
	{
  	DbAppTier mainAppTier = DbAppTier.loadById(mainId, true);
  	
  	// No translation as main environment was not attached
  	if (m_environmentTranslations.containsValue(
  	    mainAppTier.getEnvironment().getId()) == false)
  	{
  		return;	
  	}
  	
  	m_apptierTranslations.put(proxyId, mainId);
  }
  
  /**
   * Send the data over to proxy and create action item
   * 
   * @param DbProxy dbProxy        proxy
	 * @param boolean detachMode     if create action item in detach mode
	 * @param ActionItems items      list to which new action items should be added
   * @throws PssInternalException
   */
  public void updateProxy(DbProxy dbProxy, boolean detachMode, ActionItems items)
    throws PssInternalException
  {
  	// no changes
  	if (m_environmentTranslations.size() == 0)
  	{
  		return;	
  	}
  	
  	// send relevant data to proxy (using requestor)
		sendRequestToProxy(dbProxy);
		
		// add action item to suggest analysing of environments
		addActionItem(dbProxy, detachMode, items);
  }
  
  /**
   * Send relevant data to proxy (using requestor)
   * 
   * @param dbProxy
   * @throws PssInternalException
   */
  private void sendRequestToProxy(DbProxy dbProxy)
    throws PssInternalException 
  {
    String targetRouter = "/proxy/" + dbProxy.getId();
    String requestType = "attach-evironment-translation";
		Requestor requestor = new Requestor("in-main-simple-handler-with-user", targetRouter);
		requestor.addRequest(requestType);
		
		requestor.sendRequests(EnhancedObjectStream.getObjectAsStream(this));		
	}
  
  /**
   * Add action item when there are changes of environments
   * 
	 * @param DbProxy dbProxy        proxy
	 * @param boolean detachMode     if create action item in detach mode
	 * @param ActionItems items      list to which new action items should be added
   * @throws PssInternalException
   */
  private void addActionItem(DbProxy dbProxy, boolean detachMode, ActionItems items)
    throws PssInternalException
  {
    ActionItemOrigin origin;
    if (detachMode)
    {
    	origin = ActionItemOrigin.UNINSTALL;
    }
    else
    {
    	origin = ActionItemOrigin.INSTALL;
    }
    
    UiMessage message = new UiMessage(1690);
		message.setParameter("server", dbProxy.getFullName());
		ActionItem item = new ActionItem(
		    RegisteredProductInsight.TYPE_FOCAL.getInstalledDbInstallation(dbProxy),
		    null,
				origin,
				null,
				message,
				null);
		item.add();
		items.add(item);
  }

  /**
   * Updates environment (INEN) and app tier (INAP) translations so old proxy ids point to correct ids
   * 
   * @throws PssInternalException
   */
  public void saveOnProxy()
    throws PssInternalException
  {
    saveTranslations("INEN", m_environmentTranslations);
    saveTranslations("INAP", m_apptierTranslations);
  }
  
  /**
   * Update translation table based on translations
   *
   * @param type            translation type name
   * @param translations    ids translations
   * @throws PssInternalException
   */
  private void saveTranslations(String type, HashMap<Integer, Integer> translations)
    throws PssInternalException
  {
    for (Integer oldId : translations.keySet())
    {
    	Integer newId = translations.get(oldId);
    	
    	updateByExistingOldId(oldId, newId, type);
    	deleteExistingOldId(oldId, type);
    	addTranslation(oldId, newId, type);
    	updateTranslation(newId, oldId, type);
    }
  }

  /**
   * Update translation table entries of the old id to the new id
   * 
   * @param oldId
   * @param newId
   * @param type
   * @throws PssInternalException
   */
  private void updateByExistingOldId(int oldId, int newId, String type)
    throws PssInternalException
  {
  	Parameters parameters = new Parameters();
  	parameters.setParameter("old_id", oldId);
  	parameters.setParameter("name", type);
  	
    PwDbResultSetQuery query = new PwDbResultSetQuery(
        "GetTranslationByOldId", QUERIES_FILE, parameters, null);
    try
    {
      while (true)
      {
        Parameters row = query.getNextRow();
        if (row == null)
        {
          return;
        }
        int existingNewId = row.getParameterValueAsInteger("NEW_ID", true);
        updateTranslation(newId, existingNewId, type);
      }
    }
    finally 
    {
      query.free();
    }
  }

  /**
   * Insert new data into translation table
   * 
   * @param oldId
   * @param newId
   * @param type
   * @throws PssInternalException
   */
  private void addTranslation(int oldId, int newId, String type)
    throws PssInternalException
   {
  	Parameters parameters = new Parameters();
  	parameters.setParameter("old_id", oldId);
  	parameters.setParameter("new_id", newId);
  	parameters.setParameter("name", type);

  	new PwDbResultSetQuery("AddTranslation", QUERIES_FILE, parameters, null).free();
   }
  
  /**
   * 
   * Delete existing record in translation table when old id appears
   * 
   * @param oldId
   * @param type
   * @throws PssInternalException
   */
  private void deleteExistingOldId(int oldId, String type)
    throws PssInternalException
   {
    Parameters parameters = new Parameters();
    parameters.setParameter("old_id", oldId);
    parameters.setParameter("name", type);

    new PwDbResultSetQuery("DeleteTranslation", QUERIES_FILE, parameters, null).free();
  }
  
  /**
   * Update translation table to new id
   * 
   * @param nextNewId
   * @param currentNewId
   * @param type
   * @throws PssInternalException
   */
  private void updateTranslation(int nextNewId, int currentNewId, String type)
    throws PssInternalException
  {
  	Parameters parameters = new Parameters();
  	parameters.setParameter("next_new_id", nextNewId);
  	parameters.setParameter("current_new_id", currentNewId);
  	parameters.setParameter("name", type);

  	new PwDbResultSetQuery("UpdateTranslation", QUERIES_FILE, parameters, null).free();
  }
  
}
