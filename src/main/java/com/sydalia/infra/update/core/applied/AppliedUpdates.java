package com.sydalia.infra.update.core.applied;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.UpdatesSet;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.registry.UpdateRegistrySettings;
import com.sydalia.infra.update.core.server.ServerAndUpdateNode;
import com.sydalia.infra.update.core.server.ServerAndUpdateNodes;
import com.sydalia.infra.update.core.server.ServerUpdatePair;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.infra.update.core.server.ServersWithUpdates;
import com.sydalia.infra.update.requests.apply.RequestRestartStart;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * A set of applied updates implemented as a linked list.
 * The class implements the checking mechanism, that starts from a selected set of updates, modifies
 * the set by adding prerequisites, may replace selected updates with cumulatives, and returns the set in a revised status.
 * 
 * Removing updates clears the selected updates and the updates that require them.
 */


public class AppliedUpdates extends LinkedList<AppliedUpdate>
{

/**
 * GUI and CLI numbers are pairs for the same condition. The CLI number is used when guiApi is null
 * and the condition ends in an exception instead of a prompt.
 */
public static final int ERROR_ADD_REQUIRED_GUI=21300;
public static final int ERROR_ADD_REQUIRED_CLI=21301;
public static final String ERROR_ADD_REQUIRED_PARAMETER_REQUIRED="required";
public static final int ERROR_USE_CUMULATIVE_GUI=21302;
public static final int ERROR_USE_CUMULATIVE_CLI=21303;
public static final int ERROR_REMOVE_DEPENDENCIES_GUI=21307;
public static final int ERROR_ACTION_ITEMS=21311;
public static final int ERROR_COLLIDES=21320;

	/**
	 * Instantiate empty updates set
	 */
	public AppliedUpdates()
	{
	}

	/**
	 * Instantiate from XML
	 * @param xml
	 * @throws PssInternalException
	 */
	public AppliedUpdates(Element xml) throws PssInternalException 
	{
		// Only "row" children are read, and they keep their document order.
		for(Iterator i=xml.getChildren("row").iterator();i.hasNext();)
		{
			Element childXml=(Element)i.next();
			AppliedUpdate update=new AppliedUpdate(childXml);
			add(update);
		}
	}

	/**
	 * The method is called after user selected updates, for handling the selected updates and their dependencies.
	 * It might use cumulative instead of selected update, and add prerequisites to a selected update which is not
	 * included in existing updates
	 * @param updatesIds The list of updates selected by the user
	 * @param guiApi The gui api object (NULL if running on command-line)
	 * @param autoAddPrerequisites A flag indicating that required updates are added without confirmation
	 * @param autoReplaceWithCumulative A flag indicating that cumulatives are used without confirmation
	 * @param skipCumulativeCheck A flag indicating if we should avoid using cumulatives
	 * @throws PssInternalException
	 */
	public void addUpdatesAndPrerequisites(UpdatesIds updatesIds,GuiApi guiApi,
			boolean autoAddPrerequisites,boolean autoReplaceWithCumulative,boolean skipCumulativeCheck) throws PssInternalException
	{
		// Cumulative substitution runs before the installation check. The check and the
		// prerequisites therefore apply to the cumulative's id whenever one was accepted.
		if (!skipCumulativeCheck)
		{
			updatesIds=getCumulativeIds(updatesIds,guiApi,autoReplaceWithCumulative);	// substitute with cumulatives if needed
		}
		// drop updates that are not ok for installation
		AppliedUpdates allApplies=new AppliedUpdates();
		for(Iterator i=updatesIds.iterator();i.hasNext();)
		{
			UpdateId updateId=(UpdateId)i.next();
			Update update=UpdateLoader.loadUpdate(updateId);
			if (update.isOkForInstallation(guiApi,true))
			{
				allApplies.add(new AppliedUpdate(update,UpdateCheckedMode.EXPLICIT));
			}
			else
			{
				// This removes the id from updatesIds itself. When skipCumulativeCheck is true,
				// that is the caller's object, so ids that fail isOkForInstallation disappear from
				// the caller's set as well.
				i.remove();
			}
		}
		for(Iterator i=updatesIds.iterator();i.hasNext();)
		{
			UpdateId updateId=(UpdateId)i.next();
			addUpdateAndPrerequisites(updateId,guiApi,autoAddPrerequisites,allApplies);
		}
	}

	/**
	 * The method is called after user selected updates, for handling the selected updates and their dependencies.
	 * @param guiApi The gui api object (NULL if running on command-line)
	 * @param updatesIds The list of updates selected by the user for removal
	 * @throws PssInternalException
	 */
	public void removeUpdatesAndPrerequisites(GuiApi guiApi,UpdatesIds updatesIds) throws PssInternalException
	{
		// All removal targets are collected first so getUpdatesRequireThis sees the full removal
		// set. Ids that are absent or not checked are skipped without notice.
		AppliedUpdates allToRemove=new AppliedUpdates();
		for(Iterator i=updatesIds.iterator();i.hasNext();)
		{
			UpdateId updateId=(UpdateId)i.next();
			AppliedUpdate existing=get(updateId,true);
			if (existing!=null)
			{
				allToRemove.add(existing);
			}
		}
		for(Iterator i=allToRemove.iterator();i.hasNext();)
		{
			AppliedUpdate removed=(AppliedUpdate) i.next();
			removeUpdatesAndPrerequisites(guiApi, removed, allToRemove);
		}
	}

	/**
	 * Clear a given removed update and the updates that require it
	 * @param guiApi The GUI Api. NULL if the updates are handled via command line
	 * @param removed The removed update
	 * @param allToRemove All updates selected for removal
	 * @throws PssInternalException
	 */
	private void removeUpdatesAndPrerequisites(GuiApi guiApi, AppliedUpdate removed, AppliedUpdates allToRemove) throws PssInternalException 
	{
		AppliedUpdates usingRemovedUpdate=removed.getUpdatesRequireThis(allToRemove,this);
		// Confirmation comes before any mode change, so nothing is cleared if the user does not
		// press OK.
		confirmRemoveUpdates(removed,guiApi,usingRemovedUpdate);
		// Entries are never deleted from the list on removal. They stay in it with mode
		// NOT_APPLIED.
		clearUpdate(removed);
		clearUpdates(usingRemovedUpdate);
	}
	/**
	 * Change existing update as not applied
	 * @param removed the applied update object to change
	 * @throws PssInternalException
	 */
	private void clearUpdate(AppliedUpdate removed) throws PssInternalException
	{
		// if the removed update is checked, clean it
		AppliedUpdate existing=get(removed.getUpdate().getId(),true);
		// existing is null when the update is already unchecked, for example when it was cleared
		// earlier as a dependent of another removed update.
		if (existing!=null)
		{
			existing.setMode(UpdateCheckedMode.NOT_APPLIED);
		}
	}
	/**
	 * Change existing updates as not applied
	 * @param removed the applied update objects to change
	 * @throws PssInternalException
	 */
	private void clearUpdates(AppliedUpdates removed) throws PssInternalException
	{
		for(Iterator i=removed.iterator();i.hasNext();)
		{
			AppliedUpdate update=(AppliedUpdate)i.next();
			clearUpdate(update);
		}
	}
	
	/**
	 * Ask the user to confirm removal when non-hidden updates require the removed update
	 * @param removed The removed update
	 * @param guiApi Gui api
	 * @param usingRemovedUpdate updates that require the removed update
	 * @throws PssInternalException
	 */
	private void confirmRemoveUpdates(AppliedUpdate removed,GuiApi guiApi, AppliedUpdates usingRemovedUpdate) throws PssInternalException
	{
		// remove dependencies which are hidden
		UpdatesSet using=usingRemovedUpdate.getUpdates(false, false);
		// Hidden dependents are left out of the prompt only. They are still cleared by the caller.
		for(Iterator i=using.iterator();i.hasNext();)
		{
			Update u=(Update)i.next();
			if (u.getManifest().isHidden())
			{
				i.remove();
			}
		}
		// With no visible dependents nothing needs confirming. On CLI, visible dependents end in
		// an exception instead of a prompt.
		if (using.size()==0)
		{
			return;
		}
		InfraException e=new InfraException(null,"removing updates");
		e.setParameter("update",removed.getUpdate().getId().toString());
		e.setParameter("dependencies",using.getUpdatesIds().toString());
		e.setErrorNumber(ERROR_REMOVE_DEPENDENCIES_GUI);
		if (guiApi==null)
		{
			throw e;
		}
		UiButtons buttons=new UiButtons();
		buttons.add(ButtonType.OK);
		buttons.add(ButtonType.CANCEL);
		NotifyRequestMessageNotification request=new NotifyRequestMessageNotification(buttons,e.getUiMessage());
		UserResponse response=guiApi.signalUserAction(request,e);
		// Any button other than OK leads to signalProcessAbort.
		if (response.getButton().equals(ButtonType.OK))
		{
			return;
		}
		guiApi.signalProcessAbort(e);
	}
	

	/**
	 * Check for each update if it has a newer cumulative, and return the updates, replacing selected by cumulatives if needed
	 * @param updatesIds The update ids to check for cumulatives
	 * @param guiApi The Gui Api object
	 * @param autoAddCumulative A flag indicating if we let the system use cumulatives and not display notification
	 * @return The list of updates ids where existing ones have replaced with their relevant cumulatives
	 * @throws PssInternalException
	 */
	private UpdatesIds getCumulativeIds(UpdatesIds updatesIds, GuiApi guiApi,boolean autoAddCumulative) throws PssInternalException 
	{
		UpdatesIds result=new UpdatesIds();
		for(Iterator i=updatesIds.iterator();i.hasNext();)
		{
			UpdateId updateId=(UpdateId)i.next();
			Update update=UpdateLoader.loadUpdate(updateId);
			Update cumulative=update.getCumulativeNewest();
			if (cumulative!=null)
			{
				if (autoAddCumulative)
				{
					update=cumulative;
				}
				else if (confirmReplaceCumulative(guiApi,update,cumulative))
				{
					update=cumulative;
				}
			}
			// The result keeps the input order. The original id is kept when there is no
			// cumulative or when the user picks IGNORE.
			result.add(update.getId());
		}
		return result;
	}

	/**
	 * Ask user if we can replace an update with its cumulative version
	 * @param guiApi The gui api to send notification
	 * @param update The updates
	 * @param cumulative The cumullative that was found
	 * @return TRUE/FALSE per user input; throws an exception if there is no gui api
	 * @throws PssInternalException
	 */
	private boolean confirmReplaceCumulative(GuiApi guiApi, Update update, Update cumulative) throws PssInternalException 
	{
		InfraException e=new InfraException(null,"replace with cumulative");
		e.setParameter("update",update.getId().toString());
		e.setParameter("cumulative",cumulative.getId().toString());
		// On CLI there is no way to ask, so finding a cumulative always throws
		// ERROR_USE_CUMULATIVE_CLI. A CLI run must pass autoReplaceWithCumulative or
		// skipCumulativeCheck when cumulatives exist.
		if (guiApi==null)
		{
			e.setErrorNumber(ERROR_USE_CUMULATIVE_CLI);
			throw e;
		}
		e.setErrorNumber(ERROR_USE_CUMULATIVE_GUI);
		UiButtons buttons=new UiButtons();
		buttons.add(ButtonType.OK);
		buttons.add(ButtonType.IGNORE);
		NotifyRequestMessageNotification request=new NotifyRequestMessageNotification(buttons,e.getUiMessage());
		UserResponse response=guiApi.signalUserAction(request,e);
		if (response.getButton().equals(ButtonType.OK))
		{
			return true;
		}
		return false;
	}

	/**
	 * Add all required updates. The function is called when the new updates are selected by the user.
	 * @param updateId the update to add
	 * @param guiApi GUI Api or null when running on CLI
	 * @throws PssInternalException
	 */
	private void addUpdateAndPrerequisites(UpdateId updateId,GuiApi guiApi,boolean autoAddRequired,AppliedUpdates allNewSelectedUpdates) throws PssInternalException 
	{	
		AppliedUpdates includedAndNew=new AppliedUpdates();
		includedAndNew.addUpdates(allNewSelectedUpdates,false);
		// New selections go in first, then the existing entries, each matched by exact id.
		// addUpdate runs the collision and bundling checks while this union is built. A clash
		// among the selections, or between a selection and an existing checked update, therefore
		// throws here before this list is touched.
		includedAndNew.addUpdates(this,false);
		Update update=UpdateLoader.loadUpdate(updateId);
		AppliedUpdate appliedUpdate=new AppliedUpdate(update,UpdateCheckedMode.EXPLICIT);
		AppliedUpdates requirements=appliedUpdate.getRequiredApplies(includedAndNew);
		// With autoAddRequired set, no confirmation is made at all, so the CLI exception in
		// confirmAddUpdatesNotify is never raised.
		if (autoAddRequired==false)
		{
			confirmAddUpdates(updateId, guiApi, requirements,includedAndNew);
		}
		// The selected update is added before its requirements. If a later id in the caller's loop
		// throws, the ids handled earlier stay added to this list.
		addUpdate(appliedUpdate,false);
		addUpdates(requirements,false);
	}

	/**
	 * Confirm that user agrees to add the new updates, in the form of notification, or exception when running on CLI 
	 * @param updateId the selected update Id
	 * @param guiApi The GUI API or NULL when running on CLI
	 * @param requirements the applied updates to add
	 * @param includedAndNew included updates and newly selected ones
	 * @throws PssInternalException
	 */
	private void confirmAddUpdates(UpdateId updateId, GuiApi guiApi,
			AppliedUpdates requirements, AppliedUpdates includedAndNew) throws PssInternalException
	{
		UpdatesIds newRequirements=new UpdatesIds();
		for(Iterator i=requirements.iterator();i.hasNext();)
		{
			AppliedUpdate requirement=(AppliedUpdate)i.next();
			// A requirement counts as already covered, and is not shown, when a checked update of
			// the same update/cumulative group is present in includedAndNew.
			if (includedAndNew.getNewestIncludedUpdate(requirement.getUpdate(),true,false)==null)
			{
				// no newer update exists, add
			}
			else
			{
				continue;
			}
			if (requirement.getUpdate().getManifest().isHidden()) continue;
			newRequirements.add(requirement.getUpdate().getId());
		}
		// Requirements that are all covered or hidden cause no prompt and, on CLI, no exception.
		if (newRequirements.size()==0) return;
		confirmAddUpdatesNotify(updateId, guiApi, newRequirements);
	}

	/**
	 * Notify (or throw exception with) that we add new updates to current updates
	 * @param updateId The updated to add
	 * @param guiApi The GUI object
	 * @param newRequirements the required updates
	 * @throws PssInternalException
	 */
	private void confirmAddUpdatesNotify(UpdateId updateId, GuiApi guiApi,UpdatesIds newRequirements) throws PssInternalException 
	{
		InfraException e=new InfraException(null,"adding updates");
		e.setParameter("update",updateId.toString());
		e.setParameter("required",newRequirements.toString());
		if (guiApi==null)
		{
			e.setErrorNumber(ERROR_ADD_REQUIRED_CLI);
			throw e;
		}
		e.setErrorNumber(ERROR_ADD_REQUIRED_GUI);
		UiButtons buttons=new UiButtons();
		buttons.add(ButtonType.OK);
		buttons.add(ButtonType.CANCEL);
		NotifyRequestMessageNotification request=new NotifyRequestMessageNotification(buttons,e.getUiMessage());
		UserResponse response=guiApi.signalUserAction(request,e);
		if (response.getButton().equals(ButtonType.OK))
		{
			return;
		}
		guiApi.signalProcessAbort(e);
	}

	
	/**
	 * Add an update to the list
	 * @param appliedUpdate
	 * @param updateToNewest TRUE=replace with newer update from the same group of cumulatives
	 * @throws PssInternalException
	 */
	public void addUpdate(AppliedUpdate appliedUpdate,boolean updateToNewest) throws PssInternalException
	{
		AppliedUpdate existing;
		if (updateToNewest)
		{
			// With updateToNewest, any entry of the same cumulative group matches, checked or not.
			// Otherwise only an entry with the exact same id matches.
			existing=getNewestIncludedUpdate(appliedUpdate.getUpdate(),false,false);
		}
		else
		{
			existing=get(appliedUpdate.getUpdate().getId(),false);
		}
		if (existing==null)
		{
			checkCollides(appliedUpdate);
			checkBundlingAllowed(appliedUpdate);
			add(appliedUpdate);
			return;
		}
		// When an entry already exists, the new object is never added. Only the existing entry is
		// collision-checked and has its apply type merged. The bundling check is skipped on this
		// path.
		checkCollides(existing);
		existing.updateApplyType(appliedUpdate);
	}


	/**
	 * Check if the new update collides with existing ones
	 * @param appliedUpdate The candidate new update to add to current updates. If the updates will collide, the add will fail
	 * @throws PssInternalException
	 */
	private void checkCollides(AppliedUpdate appliedUpdate) throws PssInternalException
	{
		// Unchecked candidates are never checked for collisions. Otherwise the candidate is
		// compared with every checked update in the list.
		if (!appliedUpdate.isChecked()) return;
		for(Iterator i=getUpdates(true,false).iterator();i.hasNext();)
		{
			final Update existing=(Update)i.next();
			if (existing.isColliding(appliedUpdate.getUpdate()))
			{
				InfraException e=new InfraException(null,"collision error");
				e.setErrorNumber(ERROR_COLLIDES);
				e.setParameter("update1",existing.getId().toString());
				e.setParameter("update2",appliedUpdate.getUpdate().getId().toString());
				throw e;
			}
		}
	}

	
	/**
	 * Check if the new update allows bundling
	 * @param appliedUpdate The candidate new update to add to current updates. If the bundling of both updates is not allowed, the add will fail
	 * @throws PssInternalException
	 */
	private void checkBundlingAllowed(AppliedUpdate appliedUpdate) throws PssInternalException
	{
		// Every checked update must allow bundling with the candidate. The first one that refuses
		// aborts the add.
		if (!appliedUpdate.isChecked()) return;
		for(Iterator i=getUpdates(true,false).iterator();i.hasNext();)
		{
			final Update existing=(Update)i.next();
			if (existing.isBundlingAllowed(appliedUpdate.getUpdate()))
			{
				continue;
			}
			else
			{
				InfraException e=new InfraException(null,"bundling error");
				e.setErrorNumber(21348);
				e.setParameter("update1",existing.getId().toString());
				e.setParameter("update2",appliedUpdate.getUpdate().getId().toString());
				throw e;
			}
		}
	}

	
	/**
	 * Add all updates in this set to the current object
	 * @param appliedUpdates Updates (or cumulatives)
	 * @param updateToNewest update existing object to newer one from the same cumulative set
	 * @throws PssInternalException
	 */
	public void addUpdates(AppliedUpdates appliedUpdates,boolean updateToNewest) throws PssInternalException
	{
		for (Iterator<AppliedUpdate> i=appliedUpdates.iterator();i.hasNext();)
		{
			AppliedUpdate appliedUpdate=i.next();
			addUpdate(appliedUpdate,updateToNewest);
		}
	}

	/**
	 * Return newest update (or itself) in this set to the update
	 * @param update Update (or cumulative)
	 * @param getOnlyChecked A flag indicating that if update is non-checked, return null, even if it exists in new mode
	 * @param mandatory if TRUE and update non-located, throw exception
	 * @return A applied update object in the same group of updates and cumulatives of update (or the original AppliedUpdate), or null if update is not included,
	 * or newer update exists
	 * @throws PssInternalException
	 */
	public AppliedUpdate getNewestIncludedUpdate(Update update,boolean getOnlyChecked,boolean mandatory) throws PssInternalException
	{
		AppliedUpdate result=null;

		
		UpdatesSet updates=getUpdates(getOnlyChecked,false);
		// The group's newest update is searched among checked entries only when getOnlyChecked is
		// set. An unchecked newer entry is then ignored.
		Update newestIncludedUpdate=updates.getNewestIncludedUpdate(update);
		if (newestIncludedUpdate!=null)
		{
			result=get(newestIncludedUpdate.getId(),getOnlyChecked);
		}
		
		// With mandatory set, a missing update becomes an exception instead of a null result.
		if (mandatory&&result==null)
		{
			throw new InfraException(null,("unable to locate update "+update+" (checked "+getOnlyChecked+") in existing updates "+this));
		}
		return result;
	}

	/**
	 * Return list of applied updates as an updates set
	 * @param getOnlyChecked A flag indicating that if TRUE, we return only checked updates, otherwise all
	 * @param onlyExplicit Together with getOnlyChecked, a flag indicating that if TRUE, we return only explicitly checked, non-hidden updates
	 * @return
	 * @throws PssInternalException
	 */
	public UpdatesSet getUpdates(boolean getOnlyChecked,boolean onlyExplicit) throws PssInternalException
	{
		UpdatesSet updates=new UpdatesSet();
		for(Iterator i=this.iterator();i.hasNext();)
		{
			AppliedUpdate appliedUpdate=(AppliedUpdate)i.next();
			if (getOnlyChecked)
			{
				if (!appliedUpdate.isChecked()) continue;
				if (onlyExplicit)
				{
					if (!appliedUpdate.getMode().equals(UpdateCheckedMode.EXPLICIT)) continue;
					if (appliedUpdate.getUpdate().getManifest().isHidden()) continue;
				}
			}
			updates.add(appliedUpdate.getUpdate());
		}
		return updates;
	}
	/**
	 * Get the applied update object from the list
	 * @param updateId
	 * @param getOnlyChecked A flag indicating that if update is non-checked, return null, even if it exists in new mode
	 * @return The update
	 * @throws PssInternalException
	 */
	private AppliedUpdate get(final UpdateId updateId,boolean getOnlyChecked) throws PssInternalException 
	{
		for(Iterator i=iterator();i.hasNext();)
		{
			final AppliedUpdate update=(AppliedUpdate)i.next();
			if (update.getUpdate().getId().equals(updateId))
			{
				// Only the first entry with a matching id is considered. If it is unchecked and
				// getOnlyChecked is set, null is returned without searching further.
				if (getOnlyChecked&&(!update.isChecked()))
				{
					return null;
				}
				return update;
			}
		}
		return null;
	}

	/**
	 * Return the list of updates ids of the existing applied updates
	 * @return Updates ids
	 */
	public UpdatesIds getUpdatesIds()
	{
		UpdatesIds ids=new UpdatesIds();
		for(Iterator i=this.iterator();i.hasNext();)
		{
			ids.add(((AppliedUpdate) i.next()).getUpdate().getId());
		}
		return ids;
	}

	/**
	 * Get the list of servers from their apply types
	 * @return The list of servers with their apply status and types
	 * @throws PssInternalException
	 */
	public ServersWithUpdates getServers() throws PssInternalException
	{
		// Only checked updates take part in server resolution. Unchecked entries contribute
		// neither roots nor pairs.
		AppliedUpdates checkedUpdates=new AppliedUpdates();
		ServerAndUpdateNodes selectedRoots=new ServerAndUpdateNodes();
		ServerUpdatePairList nonSelectedExplicit=new ServerUpdatePairList();
		ServerUpdatePairList nonSelectedImplicit=new ServerUpdatePairList();
		
		for (Iterator iterator = this.iterator(); iterator.hasNext();)
		{
			AppliedUpdate appliedUpdate = (AppliedUpdate) iterator.next();
			if (appliedUpdate.isChecked())
			{
				checkedUpdates.add(appliedUpdate);
				// add all servers for given update
				getServersPerUpdate(selectedRoots,nonSelectedExplicit,nonSelectedImplicit,appliedUpdate);
			}
		}
		
		// resolve servers
		ServersWithUpdates serversWithUpdates=selectedRoots.resolve(checkedUpdates, nonSelectedExplicit,nonSelectedImplicit);
		
		// set all non-updated servers to have their current status
		serversWithUpdates.updateNotCheckedServers(nonSelectedExplicit,true);
		// The flag matches the list: true for the explicit pairs, false for the implicit ones.
		serversWithUpdates.updateNotCheckedServers(nonSelectedImplicit,false);

		// if server has explicite only view
		serversWithUpdates.updateByExplicitOnlyView(getUpdates(true,true));
		
		UpdateLogger.fine("getting servers for "+this+":\n"+"result is "+serversWithUpdates+"\nnonSelectedExplicit is "+nonSelectedExplicit+"\nnonSelectedImplicit is "+nonSelectedImplicit);
		return serversWithUpdates;
	}
	/**
	 * Get the list of all servers of a given update, and add all new servers to the list
	 * @param selectedRoots The list of roots for the current update
	 * @param nonSelectedExplicit The list of roots that won't be included in the update, but will nevetherless use the explicit mode
	 * @param nonSelectedImplicit The list of roots that wont be included in the update, and will use the implicit mode
	 * @param appliedUpdate The update in mind
	 * @throws PssInternalException
	 */
	private void getServersPerUpdate(ServerAndUpdateNodes selectedRoots, ServerUpdatePairList nonSelectedExplicit,
			ServerUpdatePairList nonSelectedImplicit,AppliedUpdate appliedUpdate) throws PssInternalException 
	{
		// The setting is read once per applied update. When it is set, unchecked server pairs of
		// implicit updates are also treated as explicit.
		boolean force=UpdateRegistrySettings.getInstance().getSettingBoolean("reapply-force");
		for(Iterator i=appliedUpdate.getServers().iterator();i.hasNext();)
		{
			ServerUpdatePair pair=(ServerUpdatePair)i.next();
			if (pair.isChecked())
			{
				Update updateToApply;
				// An explicit update is applied as is on every server. An implicit one uses the
				// per-server update held by the pair.
				if (appliedUpdate.getMode().equals(UpdateCheckedMode.EXPLICIT))
				{
					// the update is explicit, so we take it
					updateToApply=appliedUpdate.getUpdate();
				}
				else
				{
					// we change updates in accordance with servers
					updateToApply=pair.getUpdate();
				}
				selectedRoots.add(new ServerAndUpdateNode(pair.getServer(),pair.getStatus(),
						updateToApply,appliedUpdate.getMode(),null,pair.getUpdateTime()));
			}
			else
			{
				if ((appliedUpdate.getMode().equals(UpdateCheckedMode.EXPLICIT))||force)
				{
					nonSelectedExplicit.add(pair);
				}
				else
				{
					nonSelectedImplicit.add(pair);
				}
			}
		}
	}


	/* 
	 * Return the string representation of the current object
	 * @return A string representation of this classes
	 */
	public String toString()
	{
		return "updates:\n"+new EnhancedSet(this).toNiceString("\n");
	}

	/**
	 * Return the list of applied updates as XML, for rendering purposes
	 * @param language the user language
	 * @return A an XML element with all apply types
	 * @throws PssInternalException
	 */
	public Element toXml(UiLanguage language) throws PssInternalException
	{
		return toXml("rowset",language,false);
	}


	/**
	 * Return the list of applied updates as XML, for rendering purposes
	 * @param rootName The name of the root tag to set
	 * @param language the user language
	 * @param includeHidden A flag, indicating if we want to add also hidden updates
	 * @return A an XML element with all apply types
	 * @throws PssInternalException
	 */
	public Element toXml(String rootName,UiLanguage language,boolean includeHidden) throws PssInternalException
	{
		LinkedList<AppliedUpdate> sorted=new LinkedList<AppliedUpdate>();
		// A copy is sorted so the list's own order, which the first-match lookups rely on, stays
		// unchanged. The sort requires AppliedUpdate to be Comparable.
		sorted.addAll(this);
		Collections.sort(sorted);
		Element root=new Element(rootName);
		for (Iterator<AppliedUpdate> iterator = sorted.iterator(); iterator.hasNext();)
		{
			AppliedUpdate appliedUpdate = iterator.next();
			if (includeHidden==false&&appliedUpdate.getUpdate().getManifest().isHidden()) continue;			// dont display hidden updates
			root.addContent(appliedUpdate.toXml(language));
		}
		return root;
	}

	
	
	/**
	 * Add details to existing objects or register new updates
	 * @throws PssInternalException
	 */
	public void addKnownUpdates() throws PssInternalException
	{
		for(Iterator<Update> i=KnownUpdates.getInstance().getAll().iterator();i.hasNext();)
		{
			Update update=i.next();
			AppliedUpdate appliedUpdate=get(update.getId(),false);
			if (appliedUpdate==null)
			{
				// Known updates not yet in the list are added unchecked. Entries already present
				// are refreshed in place and keep their position.
				appliedUpdate=new AppliedUpdate(update,UpdateCheckedMode.NOT_APPLIED);
				add(appliedUpdate);
			}
			else
			{
				appliedUpdate.refresh(update);
			}
		}
	}

	/**
	 * Set the mode to all applied updates in the list
	 * @param mode
	 */
	public void setMode(UpdateCheckedMode mode) 
	{
		for(Iterator<AppliedUpdate> i=iterator();i.hasNext();)
		{
			AppliedUpdate appliedUpdate=i.next();
			appliedUpdate.setMode(mode);
		}
	}
	/**
	 * Ensure that no pre-action items exists in current updates and throw exception if so
	 */
	public void ensureNoPreActionItems() throws PssInternalException 
	{
		// Only checked updates are inspected for pending action items.
		if (getUpdates(true, false).getExistingActionItems(true).getSize()==0)
		{
			return;
		}
		
		InfraException e=new InfraException(null,"must perform all related actions");
		e.setErrorNumber(ERROR_ACTION_ITEMS);
		throw e;
	}
	/**
	 * If I3FP restart is needed, return the timeout. Store the update 
	 * @return timeout of I3FP installation, or 0 if restart is not needed
	 * @throws PssInternalException
	 */
	public long prepareRestart() throws PssInternalException
	{
		for(Iterator<AppliedUpdate> i=iterator();i.hasNext();)
		{
			AppliedUpdate appliedUpdate=i.next();
			if (!appliedUpdate.isChecked()) continue;
			if (appliedUpdate.getUpdate().getManifest().isI3fpRestart()==false) continue;
			// The main server is looked up only for checked updates that request an I3FP restart.
			DbServer main = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
			if (appliedUpdate.getUpdate().isServerRequireInstall(main, true)==false) continue;
			
			// This is a side effect: the first qualifying update is stored in a static field of
			// RequestRestartStart before its timeout is returned. Later qualifying updates are
			// ignored.
			RequestRestartStart.m_update=appliedUpdate.getUpdate();
			return appliedUpdate.getUpdate().getManifest().getI3fpRestartTimeout();
		}
		return 0;
	}
	/**
	 * @return The id of the first checked update that needs an I3FP restart, or null if none
	 */
	public UpdateId getRestartId() throws PssInternalException
	{
		for(Iterator<AppliedUpdate> i=iterator();i.hasNext();)
		{
			AppliedUpdate appliedUpdate=i.next();
			if (!appliedUpdate.isChecked()) continue;
			// Unlike prepareRestart, this does not check whether the main server needs the update.
			// It can therefore return an id while prepareRestart returns 0.
			if (appliedUpdate.getUpdate().getManifest().isI3fpRestart())
			{
				return appliedUpdate.getUpdate().getId();	
			}
		}
		return null;
	}
	/**
	 * @return CD version of the first checked update that has one, or null if none
	 */
	public String getCdVersion()
	{
		// The result depends on list order. The first checked update with a CD version wins.
		for (AppliedUpdate appliedUpdate:this)
		{
			if (appliedUpdate.isChecked()==false) continue;
			String cdVersion = appliedUpdate.getUpdate().getManifest().getVersions().getCdVersion();
			if (cdVersion!=null)
			{
				return cdVersion;
			}
		}
		return null;
	}
}
