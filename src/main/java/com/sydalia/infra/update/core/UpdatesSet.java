package com.sydalia.infra.update.core;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.install.InstalledBundle;
import com.sydalia.infra.update.core.install.InstalledBundles;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisite;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisiteAnotherUpdate;
import com.sydalia.infra.update.core.registry.UpdateRegistrySettings;
import com.sydalia.infra.update.core.server.ServersWithUpdates;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Set of updates, which can also be filled from update id's.
 */
public class UpdatesSet extends HashSet<Update>
{
  public UpdatesSet()
  { }
  
  /**
   * Each id is loaded through UpdateLoader, so building a set from ids can throw partway and leave
   * only some updates added.
   */
  public UpdatesSet(UpdatesIds p_updatesIds) throws PssInternalException
  {
    add(p_updatesIds);
  }
  
  /**
   * Add update by id.
   * 
   * @param p_updateId - update id
   * 
   * @throws PssInternalException - Unexpected error
   */
  public void add(UpdateId p_updateId) throws PssInternalException
  {
    // Set membership follows Update equals/hashCode, so adding an update that is already present
    // leaves the set unchanged.
    Update l_update = UpdateLoader.loadUpdate(p_updateId);
    
    this.add(l_update);
  }
  
  public void add(UpdatesIds p_updatesIds) throws PssInternalException
  {
    for (UpdateId l_updateId : p_updatesIds)
    {
      this.add(l_updateId);
    }
  }
  
  /**
   * Return update by id, if it belongs to the set.
   * 
   * @param p_updateId - update id
   * 
   * @return - Return the update if found the update, otherwise null
   */
  public Update getUpdate(UpdateId p_updateId)
  {
    
    // Linear scan that matches by id rather than by equals; with duplicate ids, whichever comes
    // first in HashSet order is returned.
    for (Update l_update : this)
    {
      if (l_update.getId().equals(p_updateId))
      {
        return l_update;
      }
    }
    
    return null;
  }
  
  /**
   * Return update Ids set of the updates in the set.
   * 
   * @return - Update Ids set of the updates in the set
   */
  public UpdatesIds getUpdatesIds()
  {
    UpdatesIds l_updatesIds = new UpdatesIds();
    
    for (Update l_update : this)
    {
      l_updatesIds.add(l_update.getId());
    }
    
    return l_updatesIds;
  }
  
  /**
   * Return String representation of the updates set (sorted, for debug and logs).
   * 
   * @return - String representation of the updates set
   */
  @Override
  public String toString()
  {
    // Sort the list ascending to versions.
    UpdatesList l_updatesList = new UpdatesList();
    l_updatesList.addAll(this);
    // HashSet iteration order is unspecified, so a sorted copy keeps log output stable between
    // runs.
    Collections.sort(l_updatesList);
    
    // Return the result.
    return new EnhancedList<Update>(l_updatesList).toNiceString();
  }
  
  /**
   * Return the updates of the set which are not installed on all the proxies servers yet.
   * 
   * @return - Return the updates set of the updates which are not installed on the entire i3, yet
   * 
   * @throws PssInternalException - Unexpected error
   */
  public UpdatesSet getNotInstalledOnEntireI3() throws PssInternalException
  {
    UpdatesSet l_updatesSet = new UpdatesSet();
    
    for (Update l_update : this)
    {
      if (!l_update.isInstalledOnAllProxysServers())
      {
        l_updatesSet.add(l_update);
      }
    }
    
    return l_updatesSet;
  }
  
  public UpdatesSet getOkForInstallation(GuiApi p_guiApi) throws PssInternalException
  {
    UpdatesSet l_updatesSet = new UpdatesSet();
    
    for (Update l_update : this)
    {
      if (l_update.isOkForInstallation(p_guiApi, false))
      {
        l_updatesSet.add(l_update);
      }
    }
    
    return l_updatesSet;
  }
  
  /**
   * Find among the updates in the set, the newest update included directly or indirectly inside update in the set.
   * 
   * @param p_update - The update to start searching from (included in the result if no newer in set)
   * 
   * @return - The newest update included directly or indirectly inside update in the set
   * 
   * @throws PssInternalException - Unexpected error
   */
  public Update getNewestIncludedUpdate(Update p_update) throws PssInternalException
  {
    // Null unless p_update itself is in the set; stays null if no newer update in the chain is in
    // the set either.
    Update l_includedUpdate = getUpdate(p_update.getId());
    
    // Find the newer cumulative update, which is included in the requested update list.
    for(;;)
    {
      // Each pass moves one step up the chain of direct cumulative newer updates. If several newer
      // ones are in the set, the first in HashSet order wins.
      UpdatesSet l_updatesSet = p_update.getDirectCumulativeNewer();
      
      if (l_updatesSet.size() == 0)
      {
        return l_includedUpdate;
      }
      
      boolean l_found = false;
      
      for (Update l_update : l_updatesSet)
      {
        Update l_newerIncludedUpdate = getUpdate(l_update.getId());
        
        if (l_newerIncludedUpdate != null)
        {
          l_found = true;
          // Both the search point and the result advance, so the next pass searches from the
          // update just found.
          p_update = l_includedUpdate = l_newerIncludedUpdate;
          break;
        }
      }
      
      if (!l_found)
      {
        return l_includedUpdate;
      }
    }
  }
  
  /**
   * Get the updates sorted by its dependencies (main bundles on top).
   * 
   * @return - The updates sorted by its dependencies (main bundles on top).
   * 
   * @throws PssInternalException - Unexpected error
   */
  public InstalledBundles getBundlesSorted() throws PssInternalException
  {
    // Bundles that still depend on a queued bundle are moved to the back. For example, with queue
    // A, B where A depends on B, A is requeued, B is emitted, then A.
    InstalledBundles l_queue = getBundlesGroups();
    
    // The queue size before the loop is the bound isBundleCircular uses to stop endless
    // requeueing; a bundle judged circular is emitted where it stands.
    int l_size = l_queue.size();
    InstalledBundles l_result = new InstalledBundles();
    
    HashMap<InstalledBundle, Integer> l_movedToEndCounter = new HashMap<InstalledBundle, Integer>();
    
    while (!l_queue.isEmpty())
    {
      InstalledBundle l_bundle = l_queue.removeFirst();
      
      if (InstalledBundles.isBundleCircular(l_movedToEndCounter, l_bundle, l_size))
      {
        l_result.add(l_bundle);
        continue;
      }
      
      if (l_bundle.depends(l_queue))
      {
        l_queue.addLast(l_bundle);
        continue;
      }
      
      l_result.add(l_bundle);
    }
    
    l_result.verifyBundles();
    
    return l_result;
  }
  
  /**
   * Get Bundles Groups, which did not resolve its dependence yet.
   * 
   * @return - Bundles Groups, which groups dependent updates under its main update
   * 
   * @throws PssInternalException - Unexpected error
   */
  private InstalledBundles getBundlesGroups() throws PssInternalException
  {
    // Work on a copy, because getMainBundles and getBundlesUpdates remove entries and this set
    // must stay unchanged.
    UpdatesSet l_updates = new UpdatesSet();
    l_updates.addAll(this);
    
    // Order matters: main bundles are taken out first, then their sub updates, and only the
    // updates left over become bundles of their own.
    InstalledBundles l_bundles = getMainBundles(l_updates);
    
    getBundlesUpdates(l_updates, l_bundles);
    
    UpdateLogger.fine("main bundles before sorting:\n"+l_bundles);
    
    for (Update l_update : l_updates)
    {
      l_bundles.add(new InstalledBundle(l_update));
    }
    
    l_bundles = l_bundles.join();
    
    l_bundles.sortByDependencies();
    
    return l_bundles;
  }
  
  /**
   * For each bundle, add the newest included update of each of its sub update prerequisites to the bundle,
   * and remove it from the updates set.
   * If there are no such updates this function will have no change.
   * 
   * @param p_updates - All active update.
   * @param p_updateBundles - All active bundles.
   * 
   * @throws PssInternalException - Unexpected error
   */
  private void getBundlesUpdates(UpdatesSet p_updates, InstalledBundles p_updateBundles) throws PssInternalException
  {
    for (InstalledBundle l_installedBundle : p_updateBundles)
    {
      for (UpdatePrerequisite l_prerequisite : l_installedBundle.getBundle().getManifest().getPrerequisites())
      {
        if (l_prerequisite instanceof UpdatePrerequisiteAnotherUpdate)
        {
          UpdatePrerequisiteAnotherUpdate l_anotherUpdate = (UpdatePrerequisiteAnotherUpdate) l_prerequisite;
          
          if (l_anotherUpdate.isSubUpdate())
          {
            Update l_update = UpdateLoader.loadUpdate(l_anotherUpdate.getUpdateId());
            
            // Null means neither the prerequisite nor any newer cumulative update is in this set,
            // so there is nothing to attach.
            Update l_newestUpdate = getNewestIncludedUpdate(l_update);
            if (l_newestUpdate == null)
            {
              continue;
            }
            
            l_installedBundle.addSubUpdate(l_newestUpdate);
            // Removed so it is not added again as a standalone bundle. The search runs over this
            // set, not p_updates, so removing an update already taken has no effect.
            p_updates.remove(l_newestUpdate);
          }
        }
      }
    }
  }
  
  /**
   * Get the updates with the prerequisite MAIN_BUNDLE.
   * 
   * @param p_all - The updates of the set.
   * 
   * @return The updates with the prerequisite MAIN_BUNDLE.
   * 
   * @throws PssInternalException - Unexpected error
   */
  private InstalledBundles getMainBundles(UpdatesSet p_all) throws PssInternalException
  {
    InstalledBundles l_result = new InstalledBundles();
    
    // An explicit iterator allows removal during the scan without ConcurrentModificationException.
    for (Iterator<Update> l_iterator = p_all.iterator(); l_iterator.hasNext(); )
    {
      Update l_update = l_iterator.next();
      
      if (l_update.getManifest().getPrerequisites().isMainBundleForAny())
      {
        l_result.add(new InstalledBundle(l_update));
        l_iterator.remove();
      }
    }
    
    return l_result;
  }
  
  /**
   * Returns the existing action items of all updates in the set.
   * 
   * @param p_preInstallation - action items of type PRE_INSTALLATION ?
   * 
   * @return action items
   * 
   * @throws PssInternalException - Unexpected error
   */
  public ActionItems getExistingActionItems(boolean p_preInstallation) throws PssInternalException
  {
    ActionItems l_actionItems = new ActionItems();
    
    for (Update l_update : this)
    {
      l_actionItems.add(l_update.getExistingActionItems(p_preInstallation));
    }
    
    return l_actionItems;
  }
  
  /**
   * Download the packages of all updates in the set.
   * 
   * @param p_guiApi - GUI API
   * 
   * @throws PssInternalException - Unexpected error
   */
  public void downloadAll(GuiApi p_guiApi) throws PssInternalException
  {
    for (Update l_update : this)
    {
      l_update.getManifest().getPackages().downloadAll(p_guiApi, false);
    }
  }
  
  /**
   * Is containing update that blocks attach.
   * 
   * @return Is containing update that blocks attach.
   * 
   * @throws PssInternalException - Unexpected error
   */
  public boolean isContainingBlockAttach() throws PssInternalException
  {
    for (Update l_update : this)
    {
      if (l_update.getManifest().isBlockAttach())
      {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Is containing update that block attach of all agents.
   * 
   * @return Is containing update that block attach of all agents.
   * 
   * @throws PssInternalException - Unexpected error
   */
  public boolean isContainingBlockAttachAll() throws PssInternalException
  {
    for (Update l_update : this)
    {
      if (l_update.getManifest().isBlockAttachAll())
      {
        return true;
      }
    }
    
    return false;
  }
  
  public boolean isContainingUpgrade() throws PssInternalException
  {
    for (Update l_update : this)
    {
      if (l_update.getManifest().getVersions().isUpgrade())
      {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Add the resources of the updates in the set to the resources of I3,
   * if the "update-resources" setting is on.
   * 
   * @param p_servers - the servers to integrate with.
   * 
   * @throws PssInternalException - Unexpected error
   */
  public void integrateToResources(ServersWithUpdates p_servers) throws PssInternalException
  {
    // With the setting off, nothing is integrated and the message cache is left as it is.
    if (!UpdateRegistrySettings.getInstance().getSettingBoolean("update-resources"))
    {
      return;
    }
    
    for (Update l_update : this)
    {
      l_update.getResources().integrateToResources(p_servers);
    }
    
    // Cleared once, after all updates have been integrated.
    UiMessageConstants.clearCache();
  }
  
  /**
   * return the short description for all the not hidden Updates in the set, sorted.
   * 
   * @param p_language - The language to create the description on.
   * @param p_html - Is html-rtf, otherwise textual.
   * 
   * @return - The short description of the updates sets in one string.
   * 
   * @throws PssInternalException - Unexpected error
   */
  public String getShortDescription(UiLanguage p_language, boolean p_html) throws PssInternalException
  {
    // Hidden updates are skipped, and the separator goes only between visible entries. An empty
    // set, or one where every update is hidden, gives "".
    UpdatesList l_updatesList = new UpdatesList();
    l_updatesList.addAll(this);
    Collections.sort(l_updatesList);
    
    StringBuilder l_shortDescription = new StringBuilder();
    
    boolean l_first = true;
    
    for (Update l_update : l_updatesList)
    {
      if (l_update.getManifest().isHidden())
      {
        continue;
      }
      
      if (l_first)
      {
        l_first = false;
      }
      else if (p_html)
      {
        l_shortDescription.append("<BR>");
      }
      else
      {
        l_shortDescription.append("\n");
      }
      
      l_shortDescription.append(l_update.getShortDescription(p_language, p_html));
    }
    
    return l_shortDescription.toString();
  }
  
  /**
   * @return a restart update, or null if no restart update.
   */
  public Update getRestartUpdate()
  {
    for (Update l_update : this)
    {
      // Any nonzero timeout counts. If several updates have one, the one returned depends on
      // HashSet order.
      if (l_update.getManifest().getI3fpRestartTimeout() != 0)
      {
        return l_update;
      }
    }
    
    return null;
  }
}
