/*
 * Pairs one update with a checked mode (explicit, implicit or not applied) and works out which
 * other updates must be applied with it. An instance can be rebuilt from an XML element that holds
 * the update id and mode, and written back as a row that also holds the product name. The
 * prerequisite graph is walked twice, once for direct bundle prerequisites marked explicit and
 * once for the rest marked implicit. The results are merged into an AppliedUpdates set. Equality,
 * hashing and ordering use only the wrapped update, so one update held in two modes counts as a
 * single entry.
 */
package com.sydalia.infra.update.core.applied;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisite;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisiteAnotherUpdate;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisiteDynamic;
import com.sydalia.infra.update.core.registry.UpdateRegistrySettings;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import org.jdom.Element;

public class AppliedUpdate implements Comparable<AppliedUpdate>
{
  static public final String MODE = "mode";
  static public final String UPDATE_ID = "update-id";
  static public final String PRODUCT = "product";

  private Update m_update;
  private UpdateCheckedMode m_mode;

  public AppliedUpdate(Update update, UpdateCheckedMode mode)
  {
    m_update = update;
    m_mode = mode;
  }

  /**
   * Both children are mandatory, and the update is loaded by its id, so the element must name an
   * update that UpdateLoader can find.
   */
  public AppliedUpdate(Element xml) throws PssInternalException
  {
    String updateId = XMLUtility.getChildTextMandatory(xml, UPDATE_ID);
    String mode = XMLUtility.getChildTextMandatory(xml, MODE);
    m_update = UpdateLoader.loadUpdate(new UpdateId(updateId));
    m_mode = UpdateCheckedMode.produce(mode);
  }

  /**
   * The product name is resolved in the given language, so the same object can give different XML
   * per language.
   */
  public Element toXml(UiLanguage language) throws PssInternalException
  {
    Parameters parameters = new Parameters();
    parameters.setParameter(UPDATE_ID, m_update.getId().toString());
    parameters.setParameter(MODE, m_mode);
    parameters.setParameter(PRODUCT, m_update.getResources().getProduct().getResourceText(language));
    return parameters.toXml("row", XmlSyntax.ROWSET);
  }

  /**
   * Merges the mode of a duplicate entry into this one: an EXPLICIT other always sets EXPLICIT,
   * and an IMPLICIT other only lifts NOT_APPLIED. For example, this EXPLICIT and other IMPLICIT
   * stays EXPLICIT, so among these modes the result is never lower than before.
   */
  public void updateApplyType(AppliedUpdate otherAppliedUpdate)
  {
    if (otherAppliedUpdate.m_mode.equals(UpdateCheckedMode.EXPLICIT) ) // explicit always win
    {
      m_mode = UpdateCheckedMode.EXPLICIT;
    }
    else if (otherAppliedUpdate.m_mode.equals(UpdateCheckedMode.IMPLICIT) && // implicit wins NOT_APPLIED
        this.m_mode.equals(UpdateCheckedMode.NOT_APPLIED) )
    {
      m_mode = UpdateCheckedMode.IMPLICIT;
    }
  }

  /**
   * Resolves a single prerequisite into an entry to add, or null when it does not name another
   * update, when isAddRequiredApply rejects it, or when an existing entry already covers it.
   */
  private AppliedUpdate getRequiredApplies(AppliedUpdates includedAndNew, boolean isCollectDirectBundle,
      UpdatePrerequisite requisiteBase) throws PssInternalException
  {
    if (!(requisiteBase instanceof UpdatePrerequisiteAnotherUpdate))
      return null;
    UpdatePrerequisiteAnotherUpdate requisite = (UpdatePrerequisiteAnotherUpdate) requisiteBase;
    Update updateRequired = UpdateLoader.loadUpdate(requisite.getUpdateId());

    if (!isAddRequiredApply(isCollectDirectBundle, updateRequired, requisite))
      return null;

    UpdateCheckedMode mode;
    if (isCollectDirectBundle)
      mode = UpdateCheckedMode.EXPLICIT;
    else
      mode = UpdateCheckedMode.IMPLICIT;

    // When nothing in the included set covers the required update, the newest known cumulative id
    // replaces the exact required id. The added entry is then the latest cumulative update, not
    // the requested version.
    AppliedUpdate existingAppliedUpdate = includedAndNew.getNewestIncludedUpdate(updateRequired, true, false);
    if (existingAppliedUpdate == null)
    {
      UpdateId cumulativeId = KnownUpdates.getInstance().getNewest(requisite.getUpdateId());
      updateRequired = UpdateLoader.loadUpdate(cumulativeId);
      return new AppliedUpdate(updateRequired, mode);
    }
    else
    {
      // An entry already present but not explicit gets an explicit entry for the exact required
      // update during the direct bundle pass, so that the caller's merge can raise its mode.
      if (isCollectDirectBundle && !existingAppliedUpdate.m_mode.equals(UpdateCheckedMode.EXPLICIT))
      {
        return new AppliedUpdate(updateRequired, mode);
      }
    }
    return null;
  }

  /**
   * A dynamic prerequisite that disallows bundling is always skipped. Past that, the direct bundle
   * pass always adds, and the other pass adds only when the "reapply-force" setting is on or the
   * update is missing from some proxy server.
   */
  private boolean isAddRequiredApply(boolean isCollectDirectBundle, Update updateRequired, UpdatePrerequisiteAnotherUpdate requisite)
      throws PssInternalException
  {
    if (requisite instanceof UpdatePrerequisiteDynamic)
    {
      UpdatePrerequisiteDynamic dynamic = (UpdatePrerequisiteDynamic) requisite;
      if (!dynamic.isBundleAllowed())
        return false;
    }

    if (isCollectDirectBundle)
      return true;

    if (UpdateRegistrySettings.getInstance().getSettingBoolean("reapply-force"))
      return true;

    if (!updateRequired.isInstalledOnAllProxysServers())
      return true; // not installed on all proxy servers, so add it

    return false;
  }

  /**
   * Handles one level only: the bundle prerequisites of currentUpdate, filtered by the pass flag.
   */
  private AppliedUpdates getRequiredApplies(AppliedUpdates includedAndNew, boolean isCollectDirectBundle, Update currentUpdate)
      throws PssInternalException
  {
    AppliedUpdates updates = new AppliedUpdates();
    for (UpdatePrerequisite requisite : currentUpdate.getManifest().getPrerequisites().getPrerequisitesBundle(isCollectDirectBundle))
    {
      AppliedUpdate addedAppliedUpdate = getRequiredApplies(includedAndNew, isCollectDirectBundle, requisite);
      if (addedAppliedUpdate != null)
      {
        UpdateLogger.fine("adding required update " + addedAppliedUpdate + " for update " + currentUpdate);
        updates.addUpdate(addedAppliedUpdate, true);
      }
    }
    return updates;
  }

  /**
   * Takes the transitive closure with a worklist. Each id that has been resolved is never queued
   * again, so cycles in the prerequisite graph still terminate.
   */
  private AppliedUpdates getRequiredApplies(AppliedUpdates includedAndNew, boolean isCollectDirectBundle)
      throws PssInternalException
  {
    AppliedUpdates updates = new AppliedUpdates();

    UpdatesIds toResolve = new UpdatesIds();
    UpdatesIds resolved = new UpdatesIds();

    toResolve.add(m_update.getId());
    while (!toResolve.isEmpty())
    {
      // Any pending id may be taken. Its order follows the iteration of UpdatesIds, which the
      // result does not depend on, apart from log order.
      UpdateId currentId = toResolve.iterator().next();
      Update currentUpdate = UpdateLoader.loadUpdate(currentId);
      AppliedUpdates currentRequirements = getRequiredApplies(includedAndNew, isCollectDirectBundle, currentUpdate);
      updates.addUpdates(currentRequirements, true);

      // maintain process
      resolved.add(currentId);
      // Marking currentId resolved before queueing new ids keeps an update that requires itself
      // from being queued again.
      toResolve.remove(currentId);

      // add those that were not resolved before
      for (UpdateId newRequired : currentRequirements.getUpdatesIds())
      {
        if (!resolved.contains(newRequired))
          toResolve.add(newRequired);
      }
    }

    return updates;
  }

  /**
   * The direct bundle pass runs first, so its explicit entries are in place before the implicit
   * pass adds to the same set.
   */
  public AppliedUpdates getRequiredApplies(AppliedUpdates includedAndNew) throws PssInternalException
  {
    AppliedUpdates updates = new AppliedUpdates();
    updates.addUpdates(getRequiredApplies(includedAndNew, true), true);
    updates.addUpdates(getRequiredApplies(includedAndNew, false), true);
    return updates;
  }

  public Update getUpdate()
  {
    return m_update;
  }

  /**
   * NOT_APPLIED yields an empty list. EXPLICIT checks servers where possible, and IMPLICIT leaves
   * every server unchecked.
   */
  public ServerUpdatePairList getServers() throws PssInternalException
  {
    if (m_mode.equals(UpdateCheckedMode.NOT_APPLIED))
      return new ServerUpdatePairList();
    ServerUpdatePairList updateServers = m_update.getServersPerUpdate(null);

    if (m_mode.equals(UpdateCheckedMode.EXPLICIT))
      updateServers.setCheckedIfPossible();
    else
      updateServers.setChecked(false);
    return updateServers;
  }

  /**
   * Equality and hashCode use only the wrapped update, so mode differences are ignored.
   */
  @Override
  public boolean equals(Object object)
  {
    return equals((AppliedUpdate) object);
  }

  public boolean equals(AppliedUpdate other)
  {
    return m_update.equals(other.m_update);
  }

  @Override
  public int hashCode()
  {
    return m_update.hashCode();
  }

  @Override
  public String toString()
  {
    return m_update.toString() + " mode=" + m_mode;
  }

  public boolean isChecked()
  {
    return m_mode.isChecked();
  }

  /**
   * Repeats full passes until one pass finds no new user. Unchecked entries, entries already found
   * and entries in allToRemove are skipped, and what is left is the checked updates whose
   * requirements include this update.
   */
  public AppliedUpdates getUpdatesRequireThis(AppliedUpdates allToRemove, AppliedUpdates appliedUpdates) throws PssInternalException
  {
    AppliedUpdates usingUpdates = new AppliedUpdates();
    boolean foundUsing;
    do
    {
      foundUsing = false;
      for (AppliedUpdate existingUpdate : appliedUpdates)
      {
        if (!existingUpdate.isChecked())
          continue;
        if (usingUpdates.contains(existingUpdate) || allToRemove.contains(existingUpdate))
          continue;
        if (existingUpdate.isRequiring(this))
        {
          foundUsing = true;
          usingUpdates.add(existingUpdate);
        }
      }
    }
    while (foundUsing);
    return usingUpdates;
  }

  /**
   * Requirements are computed against an empty included set, so requirements become the newest
   * cumulative updates. For that reason a cumulative newer match counts as well as an exact one.
   */
  private boolean isRequiring(AppliedUpdate checkForRequiring) throws PssInternalException
  {
    AppliedUpdates empty = new AppliedUpdates();
    for (AppliedUpdate myRequirement : getRequiredApplies(empty))
    {
      if (checkForRequiring.getUpdate().equals(myRequirement.getUpdate()))
        return true;
      if (checkForRequiring.getUpdate().isCumulativeNewerFor(myRequirement.getUpdate()))
        return true;
    }
    return false;
  }

  public void setMode(UpdateCheckedMode mode)
  {
    m_mode = mode;
  }

  public UpdateCheckedMode getMode()
  {
    return m_mode;
  }

  /**
   * Swaps in a reloaded update and keeps the current mode.
   */
  public void refresh(Update update)
  {
    m_update = update;
  }

  @Override
  public int compareTo(AppliedUpdate other)
  {
    return m_update.compareTo(other.m_update);
  }
}
