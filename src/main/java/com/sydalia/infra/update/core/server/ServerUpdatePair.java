/*
 * Pairs a server, through the Server base, with one update and a time, and turns both into named
 * parameters for list output. Callers build a pair, may attach installation records one by one
 * with addInstallationDetails, and later call getParameters. That call flattens the update id,
 * product text, description, the time formatted in GMT and a comma-joined list of translated
 * installation types. Equality and hashing both compare toString text, which adds only the update
 * to the base text, so the time and the installations do not affect equality.
 */
package com.sydalia.infra.update.core.server;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.update.core.Update;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.ui.UiLanguage;

public class ServerUpdatePair extends Server implements InterfaceObjectWithParameters
{
  public final static String UPDATE_ID = "update-id";
  public final static String UPDATE_TIME  = "update-time";
  public final static String INSTALLATIONS = "installations";
  public final static String PRODUCT = "product";
  
  private Update m_update;
  private long   m_updateTime;
  
  /**
   * Stays null until the first addInstallationDetails call, and getInstallations turns null into
   * an empty string.
   */
  private DbInstallations m_installations;

  public ServerUpdatePair(DbServer dbServer, ServerStatus status, Update update , long updateTime) throws PssInternalException
  {
    super(dbServer, status);
    
    m_update = update;
    m_updateTime = updateTime;
  }
  
  public Update getUpdate()
  {
    return m_update;
  }
  
  public long getUpdateTime() { return m_updateTime; }
  
  public String toString() { return super.toString() + " update " + m_update; }
  
  public boolean equals(Object object)
  {
    // The cast selects the typed overload below, so any other type, or null, gives false without
    // comparing text.
    return object instanceof ServerUpdatePair && equals((ServerUpdatePair)object);
  }
  
  public boolean equals(ServerUpdatePair other)
  {
    return toString().equals(other.toString());
  }

  public int hashCode() { return toString().hashCode(); }
  
  /**
   * get parameters
   */
  public Parameters getParameters(Object configuration) throws PssInternalException
  {
    UiLanguage language = (UiLanguage)configuration;
    Parameters parameters = super.getParameters(configuration);
    // The empty defaults let all keys be set even when there is no update, so the output always
    // has the same fields.
    String updateId = "", product = "", updateDescription = "";
    if (m_update != null)
    {
      updateId = m_update.getId().toString();
      product = m_update.getResources().getProduct().getResourceText(language);
      updateDescription = m_update.getShortDescription(language, true); 
    }
    parameters.setParameter(UPDATE_ID, updateId);
    parameters.setParameter("description", updateDescription);
    parameters.setParameter(PRODUCT, product);
    parameters.setParameter(UPDATE_TIME, PsDateFormat.formatGMT(m_updateTime));
    parameters.setParameter(INSTALLATIONS, getInstallations(language));
    return parameters;
  }
  
  /**
   * Joins one translation per installation with commas only between items, so installations A and
   * B give "A,B" and none gives "".
   */
  private String getInstallations(UiLanguage language) throws PssInternalException
  {
    String result = "";
    if (m_installations != null)
    {
      for (DbInstallation installation : m_installations)
      {
        if (result.length() > 0)
        {
          result += ",";
        }
        result += ComponentInstallationType.getNiceTranslation(installation.getProduct().getCode(), installation.getType().getCode(), language);
      }
    }
    return result;
  }
  
  public void addInstallationDetails(DbInstallation dbInstallation)
  {
    if (m_installations == null)
    {
      m_installations = new DbInstallations();
    }
    m_installations.add(dbInstallation);
  }

  /**
   * if the update should be added to the result objects 
   */
  public boolean isUpdateVersionRequired(boolean showOnlyHighestVersion)
  {
    if (showOnlyHighestVersion) return true;
    if (isFailed()) return true;
    if (getStatus().isUpToDate()) return true;
    return false;
  }

}
