/*
 * Runs one update session: it chooses which updates to apply, works out which servers they touch,
 * and drives scan passes over those servers in restart-install, disk-space, prepare and install
 * modes. Session state lives in the applied-update selection and in a server list that is built
 * lazily from it. Every change to the selection sets m_servers to null, so the next getServers
 * call rebuilds and re-sorts the list. The whole state can be written to and read back from an XML
 * file, and prepareForRestart writes it when a restart timeout is returned. install raises a flag
 * that makes the next updateRequiredServers call restore the earlier server selection.
 */
package com.sydalia.infra.update.core;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.parallel.ParallelAction;
import com.sydalia.infra.setup.core.parallel.ParallelNotifier;
import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.applied.AppliedUpdates;
import com.sydalia.infra.update.core.applied.UpdateCheckedMode;
import com.sydalia.infra.update.core.install.ServersDiskSpace;
import com.sydalia.infra.update.core.install.ServersGroupUpdatesInstaller;
import com.sydalia.infra.update.core.install.UpdateClassMode;
import com.sydalia.infra.update.core.install.UpdatesApplyParameters;
import com.sydalia.infra.update.core.load.Download;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.server.ServerWithUpdates;
import com.sydalia.infra.update.core.server.ServersWithUpdates;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.backup.BackupTask;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.Random;

import org.jdom.Element;

public class UpdateManager {
	
	/**
	 * Relative path, so it resolves against the process working directory; serializeToFile writes
	 * it and getFromSerialized reads it.
	 */
	private static final String SERIALIZE_PATH = "./products/i3fp/update/restart/manager.xml";

	public static final String ELEMENT_ROOT = "manager-data";
	private static final String ELEMENT_USER_ID = "user-id";
	private static final String ELEMENT_MODE = "mode";
	private static final String ELEMENT_UPDATES = "updates";
	private static final String ELEMENT_SERVERS = "servers";
	
	/**
	 * In TYPICAL mode getAppliedUpdates fills the selection on first use; in other modes the
	 * caller must set it.
	 */
	private I3UpdateMode m_mode;
	/**
	 * Null until getAppliedUpdates (typical mode), setAppliedUpdates or getFromXml sets it, and
	 * most methods here dereference it directly.
	 */
	private AppliedUpdates m_appliedUpdates;
	/**
	 * Null means stale: getServers rebuilds it from m_appliedUpdates, but toXml,
	 * setServersSelectAll and updateRequiredServers use it directly and need it built.
	 */
	private ServersWithUpdates m_servers;
	private UiLanguage m_language;
	private SetupParameters m_parallelParametes;
	
	/**
	 * Starts true and is only cleared, so the version file and manifests are downloaded at most
	 * once per instance.
	 */
	private boolean m_isDownloadRequired;
	/**
	 * Null until the first scan, so getActionItems needs a prior scan pass.
	 */
	private ActionItems m_lastRelevantActionItems;
	private String m_tempFolderForClasses= null;
	private String m_userId;
	private String m_cdPath = null;
	/**
	 * Set by install (even if it fails) and cleared by updateRequiredServers, so that method acts
	 * once per install.
	 */
	private boolean m_postInstall=false;
	
	/**
	 * Applied updates and servers stay null here; the parallel parameters always start as an
	 * update process in install mode.
	 */
	public UpdateManager(String userId,  I3UpdateMode mode, UiLanguage language ) throws PssInternalException {
		m_mode = mode;
		m_isDownloadRequired = true;
		m_language=language;
		m_userId = userId;
		
		//setup parallel params
		m_parallelParametes = new SetupParameters();
		m_parallelParametes.setParameter("setup-process", "update");
		m_parallelParametes.setParameter("setup-mode", FactorySetupMode.INSTALL);
	}

	
	/**
	 * Adds the machine to the parameters that parallelNotify sends.
	 */
	public void setClientMachine(String machineName) throws PssInternalException{
		m_parallelParametes.setParameter("setup-client-machine", machineName);
	}
	
	/**
	 * Needs both m_appliedUpdates and m_servers non-null, because toXml reads them without
	 * rebuilding.
	 */
	public void serializeToFile() throws PssInternalException{
		new XmlPrinter(toXml()).print(SERIALIZE_PATH);
	}
	
	
	public static UpdateManager getFromSerialized() throws PssInternalException{
		Element root = new XmlBuilder(SERIALIZE_PATH).getRoot();
		return getFromXml(root);
	}
	
	/**
	 * Mode, language and the mandatory user id go through the constructor. The applied updates,
	 * servers and parallel parameters then replace the constructor's values from the XML. The
	 * download flag stays true, so the next setAppliedUpdates downloads again.
	 */
	public static UpdateManager getFromXml(Element root) throws PssInternalException{
		I3UpdateMode updateMode = I3UpdateMode.produce(root.getChildText(ELEMENT_MODE));
		UiLanguage language = new UiLanguage(root);
		
		String userId = XMLUtility.getChildTextMandatory(root, ELEMENT_USER_ID);
		
		UpdateManager updateManager = new UpdateManager(userId, updateMode, language);
		
		updateManager.m_appliedUpdates = new AppliedUpdates(root.getChild(ELEMENT_UPDATES));
		updateManager.m_servers = new ServersWithUpdates(root.getChild(ELEMENT_SERVERS));
		updateManager.m_parallelParametes = new SetupParameters(root);
		
		return updateManager;
	}
	
	/**
	 * Each child is the counterpart of what getFromXml reads back; language and parallel
	 * parameters write their own elements under the root.
	 */
	public Element toXml() throws PssInternalException{
		Element root = new Element(ELEMENT_ROOT);
		
		root.addContent(m_language.toXml());
		root.addContent(new Element(ELEMENT_USER_ID).setText(m_userId));
		root.addContent(new Element(ELEMENT_MODE).setText(m_mode.getCode()));
		root.addContent(m_appliedUpdates.toXml(ELEMENT_UPDATES, m_language, true));
		root.addContent(m_servers.toXml(m_language, ELEMENT_SERVERS));
		root.addContent(m_parallelParametes.toXml());
		
		return root;
	}

	
	
	private void downloadUpdates(GuiApi progress) throws PssInternalException{
		if (!m_isDownloadRequired){
			return;
		}
		Download download = new Download(progress);
		download.downloadVersionFileAndManifests();
		m_isDownloadRequired = false;
	}
	
	/**
	 * Outside TYPICAL mode this returns null until setAppliedUpdates has run.
	 */
	public AppliedUpdates getAppliedUpdates(GuiApi progress) throws PssInternalException{
		if ((m_appliedUpdates == null) && (m_mode.equals(I3UpdateMode.TYPICAL))){
			setAppliedUpdatesTypical(progress);
		}
		return m_appliedUpdates;
	}
	
	public void setAppliedUpdatesTypical(GuiApi progress) throws PssInternalException{
		// Narrows in three steps: auto-selected known updates, then those not installed on the
		// entire I3, then those OK for installation, and applies the result with prerequisites and
		// cumulative replacement turned on.
		UpdatesSet updates = KnownUpdates.getInstance().getAutoSelected();
		updates = updates.getNotInstalledOnEntireI3();
		updates = updates.getOkForInstallation(progress);
		setAppliedUpdates(progress, updates.getUpdatesIds(), true, true, false);
		m_servers = null; //force refresh in servers
	}
	
	//add updates, therefore add prerequisites recursive
	public void setAppliedUpdates(GuiApi progress, UpdatesIds updatesIds, boolean autoAddPrerequisites, boolean autoReplaceWithCumulative, boolean skipCumulativeCheck) throws PssInternalException{
		// Downloads before building the selection, so manifests are fetched before prerequisites
		// are resolved.
		downloadUpdates(progress);
		m_appliedUpdates = new AppliedUpdates();		//reset the list of selected updates
		
		m_appliedUpdates.addUpdatesAndPrerequisites(updatesIds, progress, autoAddPrerequisites, autoReplaceWithCumulative, skipCumulativeCheck);
		// Runs after the chosen updates are added, so it works on the fresh selection.
		m_appliedUpdates.addKnownUpdates();
		m_servers = null; //force refresh in servers
	}
	
	/**
	 * After an install the list is rebuilt, and any server checked in the new list but not checked
	 * before is unchecked. Example: A and B checked before, A and C checked after the rebuild; C
	 * is unchecked and A stays checked.
	 */
	public void updateRequiredServers() throws PssInternalException{
		if ( !m_postInstall ) {
			return;
		}
		
		m_postInstall=false;
		// Captured before m_servers is nulled, because the rebuild discards the old selection.
		DbServers serversAlreadyChecked = m_servers.getCheckedServers();
		m_servers = null; //force refresh in servers
		for (ServerWithUpdates serverWithUpdate : getServers()) {
			if (serverWithUpdate.isChecked() && !serversAlreadyChecked.contains(serverWithUpdate.getServer())) {
				serverWithUpdate.setChecked(false);
			}
				
		}
	}
	
	
	
	/**
	 * Lazy rebuild from the applied updates, sorted by priority; m_appliedUpdates must already be
	 * set.
	 */
	public ServersWithUpdates getServers() throws PssInternalException{
		if (m_servers == null){
			m_servers = m_appliedUpdates.getServers();
			m_servers.sortByPriority();
		}
		return m_servers;
	}
	
	public String toString(){
		return m_mode.toString();
	}

	public static UpdateManager getFromSession(Session session) throws PssInternalException{
		return (UpdateManager) session.getSessionObject(UpdateManager.class, true);
	}

	/**
	 * A manual tick adds the given updates without auto-adding prerequisites, cumulative
	 * replacement or skipping the cumulative check; an untick removes them along with their
	 * prerequisites. The server list is invalidated either way.
	 */
	public void setAppliedUpdateChangeSelection(GuiApi progress, UpdatesIds updates, boolean checked) throws PssInternalException{
		UpdateLogger.fine("checking updates check(" + checked + ") updates (" + updates + ")");
		if (checked){
			boolean autoAddPrerequisites = false;
			boolean replaceWithCumulative = false;
			boolean skipCumulativeCheck = false;
			m_appliedUpdates.addUpdatesAndPrerequisites(updates, progress, autoAddPrerequisites, replaceWithCumulative, skipCumulativeCheck);
		}else{
			m_appliedUpdates.removeUpdatesAndPrerequisites(progress, updates);
		}
		m_servers = null;
	}

	public void setAppliedUpdateClearAllSelection() {
		// Clears by switching the existing selection's mode, not by replacing the object.
		m_appliedUpdates.setMode(UpdateCheckedMode.NOT_APPLIED);
		m_servers = null; //force refresh in servers
	}
	
	public void setServersChangeSelection(GuiApi progress, DbServer server, boolean check) throws PssInternalException{
		getServers().updateServerSelection(progress,  server, check, null);
	}
	
	/**
	 * The whole set is passed with each server, so every selection change sees the rest of the
	 * group.
	 */
	public void setServersChangeSelection(GuiApi progress, DbServers dbServers, boolean check) throws PssInternalException{
		for (DbServer server : dbServers) {
			getServers().updateServerSelection(progress,  server, check, dbServers);
		}
	}
	
	public void setServersClearAllSelection() throws PssInternalException{
		getServers().setChecked(false);
	}

	//check for collisions
	public long prepareForRestart(GuiApi progress, boolean skipCollides) throws PssInternalException{
		// getServers here also guarantees m_servers is built before integrateToResources uses it
		// below.
		getServers().checkCollides(progress, skipCollides);
		m_appliedUpdates.getUpdates(true, false).downloadAll(progress);
		m_appliedUpdates.getUpdates(true, false).getExistingActionItems(true).invokeDelete();
		m_appliedUpdates.getUpdates(true, false).integrateToResources(m_servers);
		
		// A restart is prepared only when the main infrastructure server is in the list and
		// checked; otherwise 0 is returned.
		ServerWithUpdates mainServer = getServers().get(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer());
		if (mainServer != null && mainServer.isChecked() ){ //if restart needed
			long timeOut = m_appliedUpdates.prepareRestart();
			
			// A nonzero timeout runs the restart-install scan and persists the session so
			// getFromSerialized can resume it.
			if (timeOut!=0) {
				scanServers(progress, UpdateClassMode.RESTART_INSTALL);
				serializeToFile();
			}
			
			return timeOut;
		}else
		{
			return  0;
		}
	}
	
	
	public ActionItems prepareForInstall(GuiApi progress) throws PssInternalException{
		// The disk-space pass runs first and its action items are discarded; only the prepare pass
		// result is returned.
		scanServers(progress, UpdateClassMode.DISK_SPACE);
		return scanServers(progress, UpdateClassMode.PREPARE);
	}

	//install servers using prepared actionItems
	public ActionItems install(GuiApi progress) throws PssInternalException{
		try {
			m_appliedUpdates.ensureNoPreActionItems();
			ActionItems actionItems = scanServers(progress, UpdateClassMode.INSTALL);
			// Cleared after the install scan, so later reads see files as installed.
			DistributionSource.clearCache();
			return actionItems; 

		} finally{
			//lets updateRequiredServers refresh the server selection after installing
			m_postInstall = true;
		}
	}

	
	/**
	 * Built once per instance and reused by every scan pass. The name is a timestamp, an
	 * underscore and a random long that may be negative, for example ".../temp/<time>_-4821".
	 */
	private String getTempFolderForClasses(){
		if (m_tempFolderForClasses== null){
			String time = new EnhancedTime().getTimeForFileName();
			Random random = new Random();
			long num = random.nextLong();
			m_tempFolderForClasses = "./products/i3fp/update/temp/" + time +  "_"  + num;
		}
		return m_tempFolderForClasses;
	}
	
	
	private ActionItems scanServers(GuiApi progress, UpdateClassMode updateClassMode) throws PssInternalException{
		UpdateLogger.fine("scanning " + getServers());
		
		// PREPARE backs up before scanning, and INSTALL backs up afterwards in the finally block.
		if ( updateClassMode.equals(UpdateClassMode.PREPARE)) {
			BackupTask.backup();
		}
		
		// Only the checked updates (getUpdates(true, false)) are passed to the installers.
		UpdatesApplyParameters updateParams = new UpdatesApplyParameters(updateClassMode, progress , getTempFolderForClasses(), new ServersDiskSpace(), m_appliedUpdates.getCdVersion(), m_language, m_cdPath, m_appliedUpdates.getUpdates(true, false).getUpdatesIds());

		ServersGroupUpdatesInstaller serversInstaller = getServers().getInstallers(updateParams);

		ActionItems actionItems = new ActionItems();
		
		try {
			// If the scan throws, actionItems is still the empty list created above. The finally
			// block stores that list and the exception propagates.
			actionItems = serversInstaller.scanServers(updateParams);
			if ( updateClassMode.equals(UpdateClassMode.INSTALL)) {
				updateParams.getRecoverActionItems().complete(actionItems, getServers().getCheckedServers() );
			}
			
		}finally{
			
			// Version handling, action-item reload, the post-install backup and proxy sync run
			// even when the scan fails.
			new ServersVersions().handleActionItems();
			
			m_lastRelevantActionItems = actionItems.reload();
			
			if ( updateClassMode.equals(UpdateClassMode.INSTALL)) {
				BackupTask.backup();
			}
			
			SyncProxy.syncToAllProxies(false, false, false);
		}
		
		
		return m_lastRelevantActionItems;
	}

	public void parallelNotify(GuiApi progress, boolean start) throws PssInternalException{
		// true sends COLLECTION and false sends SETUP_END.
		ParallelAction action = start ? ParallelAction.COLLECTION : ParallelAction.SETUP_END;
		ParallelRequest request = new ParallelRequest(progress, m_parallelParametes, action);
		new ParallelNotifier().update(request );
	}

	
	public ActionItems getActionItems() throws PssInternalException{
		// Reloads on every call, so the caller sees the current state of the last scan's items.
		m_lastRelevantActionItems = m_lastRelevantActionItems.reload();
		return m_lastRelevantActionItems;
	}
	
	/**
	 * return in the update page list of updates the waiting updates to install
	 * @throws PssInternalException
	 */
	public void refreshUpdatesList()throws PssInternalException
	{
		KnownUpdates.clearCache();
		  //force the known updates to reload from manifests i.e. see new valid ones
		m_appliedUpdates.addKnownUpdates();
		//read again the manifests found in the disk
	}
	
	public void setServersSelectAll(){
		// Uses m_servers directly, so the list must have been built since the last selection
		// change.
		m_servers.selectAll();
	}

	public String getUserId() {
		return m_userId;
	}

	public void setCdPath(String cdPath) {
		// Stored as is and passed into every later scan's parameters; null when never set.
		m_cdPath=cdPath;
		
	}
}
