/*
 * Holds a server together with the set of updates to install on it. It is built either from one
 * update and a status, or from XML whose updates child lists update ids. Updates are collected
 * only while the server is checked: the first constructor adds its update only if the base marks
 * the server checked, and update merges another object's set only when this one is checked after
 * the base merge. addDependServer decides whether this server joins a dependency list, and
 * checkCollides records update pairs whose colliding update this server does not require.
 */
package com.sydalia.infra.update.core.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.UpdatesSet;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

public class ServerWithUpdates extends Server
{
  public final static String UPDATES = "updates";
  public final static String UPDATES_DESCRIPTION = "updates-description";
  private UpdatesSet m_updatesToInstall;
  
  public ServerWithUpdates(Update updateToInstall, DbServer server, ServerStatus status) throws PssInternalException
  {
    super(server, status);
    m_updatesToInstall = new UpdatesSet();
    // The checked state comes from the base constructor, so an unchecked server starts with an
    // empty set.
    if (isChecked())
    {
      m_updatesToInstall.add(updateToInstall);
    }
  }
  
  /**
   * c'tor
   */
  public ServerWithUpdates(Element xml) throws PssInternalException
  {
    super(xml);
    m_updatesToInstall = new UpdatesSet();
    // The updates child is required, and its text is parsed as a set of update id strings.
    String updatesXml = XMLUtility.getChildTextMandatory(xml, UPDATES);
    EnhancedSet<String> updatesStr = EnhancedSet.fromNiceString(updatesXml);
    for (String updateStr : updatesStr)
    {
      UpdateId updateId = new UpdateId(updateStr);
      // This path adds UpdateId values, while the other constructor adds an Update.
      m_updatesToInstall.add(updateId);
    }
  }

  /**
   * get the parameters 
   */
  public Parameters getParameters(Object configuration) throws PssInternalException
  {
    UiLanguage language = (UiLanguage)configuration;
    Parameters parameters = super.getParameters(configuration);
    parameters.setParameter(UPDATES, m_updatesToInstall.toString());
    String description = m_updatesToInstall.getShortDescription(language, true);
    parameters.setParameter(UPDATES_DESCRIPTION, description);
    return parameters;
  }

  /**
   * set is checked
   */
  public void setChecked(boolean checked)
  {
    super.setChecked(checked);
  }
  
  /**
   * update from another object
   */
  public void update(com.sydalia.infra.update.core.server.Server server)
  {
    // Callers must pass a ServerWithUpdates, or the cast throws ClassCastException.
    ServerWithUpdates other = (ServerWithUpdates)server;
    super.update(other);
    // Checked after super.update, so it reflects the merged state. Updates are only ever added
    // here, never removed.
    if (isChecked())
    {
      m_updatesToInstall.addAll(other.m_updatesToInstall);
    }
  }

  /**
   * get the updates
   */
  public UpdatesSet getUpdates()
  {
    return m_updatesToInstall;
  }

  /**
   * string representation of this class
   */
  public String toString()
  {
    return super.toString() + " updates: " + m_updatesToInstall.toString();
  }
  
  /**
   * add this object to the list of depended objects, if needed 
   * @param dependentServers   - list of servers, should also update in relation to the checked/unchecked server
   * @param updateRequired     -  update is required for this server
   * @param checkedUpdateServer - the server that caused the depend
   * @throws PssInternalException
   */
  public void addDependServer(ServersWithUpdates dependentServers, boolean updateRequired, DbServer checkedUpdateServer) throws PssInternalException
  {
    // A server already in the wanted state, for example already checked when updateRequired is
    // true, needs no change.
    if (isChecked() == updateRequired)
    {
      return;
    }
    
    // When checking, only servers with mandatory status are pulled in. When unchecking, any
    // checked server is added.
    if (updateRequired == true && this.getStatus().equals(ServerStatus.APPLY_MADATORY) == false)
    {
      return;
    }

    // Reached only for mandatory servers being checked. A blocked one raises error 21308, carrying
    // both server names, instead of being added.
    if (updateRequired == true && this.getStatus().isBlocked())
    {
      InfraException exception  = new InfraException(null, "cannot check blocked");
      exception.setErrorNumber(21308);
      exception.setParameter("checked-server", checkedUpdateServer.getName());
      exception.setParameter("depend-server", getServer().getName());
      throw exception;
    }
    
    dependentServers.add(this);
  }
  
  
  /**
   * For each update to install, looks up its known colliding ids and loads each one. Where a
   * colliding update is not required on this server, the update goes into newUpdates and the
   * colliding id into oldUpdates, and the result becomes true. Both collections are filled in
   * place, so the caller reads them after the call.
   */
  public boolean checkCollides(UpdatesIds newUpdates, UpdatesIds oldUpdates) throws PssInternalException
  {
    boolean result = false;
    for (Update updateToInstall : m_updatesToInstall)
    {
      for (UpdateId collideUpdateId : KnownUpdates.getInstance().getColliding(updateToInstall.getId()))
      {
        Update collideUpdate = UpdateLoader.loadUpdate(collideUpdateId);
        if (collideUpdate.isServerRequireInstall(getServer(), false) == false)
        {
          newUpdates.add(updateToInstall.getId());
          oldUpdates.add(collideUpdateId);
          result = true;
        }
      }
    }
    return result;
  }
}
