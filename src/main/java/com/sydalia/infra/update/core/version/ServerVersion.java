/*
 * Tracks one server's infrastructure version, the update last applied to it and its update status,
 * starting from the installed version and moving forward as update pairs are fed to it.
 * ServersVersions builds one per installation and calls update with each matching server/update
 * pair, oldest update first. The resulting state is published as named parameters for list and XML
 * output. It can also be turned back into a ServerUpdatePair whose status is set by comparing
 * against a given version.
 */
package com.sydalia.infra.update.core.version;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.server.ServerStatus;
import com.sydalia.infra.update.core.server.ServerUpdatePair;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import java.io.PrintStream;

import org.jdom.Element;

public class ServerVersion implements InterfaceObjectWithParameters {

	/**
	 * Keys under which getParameters publishes each value of this server.
	 */
	public static final String VERSION = "version";
	public static final String UPDATE = "update";
	public static final String STATUS_CODE = "status-code";
	public static final String STATUS_DESCRIPTION = "status-text";
	public static final String FAILED = "failed";
	public static final String NAME = "name";
	public static final String PROXY_ALIAS = "proxy";
	public static final String ID = "id";

	private UpdateVersion		m_version;
	private Update				m_update;
	private ServerStatus		m_status;
	private boolean				m_failed;
	private DbServer			m_server;
	/**
	 * Starts as the installation's update time and is replaced by the pair's time whenever update
	 * accepts a pair.
	 */
	private long				m_updateTime;
	
	public ServerVersion(UpdateVersion i_base,DbInstallation i_dbInstallation) throws PssInternalException{
		m_server = i_dbInstallation.getServer();
		m_updateTime = i_dbInstallation.getUpdateTime();
		
		m_version = i_base;
		m_update = null;
		// Until a pair is accepted, the server counts as up to date at its installed version, with
		// no update.
		m_status = ServerStatus.UP_TO_DATE_STAGING;
		m_failed = false;
	}

	/** if update can be installed onto this server, then override its params*/
	public void update(ServerUpdatePair i_pair) throws PssInternalException{
		// Once a failed pair has been recorded, a later pair that is neither up to date nor failed
		// is ignored, so a pending status cannot hide the earlier failure.
		if(m_failed && !i_pair.getStatus().isUpToDate() && ! i_pair.isFailed()){
			return;
		}
		// Target version of the update. The pair is skipped when the server is already above it,
		// or when the update's version list does not include the current version.
		UpdateVersion newerVersion = i_pair.getUpdate().getManifest().getVersions().getI3UpgradeVersion();

		if(m_version.isHigherThan(newerVersion)){
			return;
		}
		
		if(!i_pair.getUpdate().getManifest().getVersions().appliesTo(m_version)){
			return;
		}
		
		// Update, status, failure flag and time are taken from the pair even while the update is
		// pending. The version only advances when the pair is up to date or failed: a server at
		// 5.1.3 with a pending 5.2.0 pair keeps 5.1.3, and with an up-to-date pair becomes 5.2.0.
		m_update = i_pair.getUpdate();
		m_status = i_pair.getStatus();
		m_failed = i_pair.isFailed();
		m_updateTime = i_pair.getUpdateTime();
		
		if(i_pair.getStatus().isUpToDate() || i_pair.isFailed()){
			m_version = newerVersion;
		}
	}

	public UpdateVersion getVersion() {
		return m_version;
	}

	public void print(PrintStream i_print,UiLanguage i_language) throws PssInternalException {
		new XmlPrinter(toXml(i_language)).print(i_print);
	}

	@Override
	public Parameters getParameters(Object i_configuration) throws PssInternalException {
		// The configuration must be a UiLanguage, which chooses the language of the status
		// description.
		UiLanguage language = (UiLanguage) i_configuration;
		Parameters parameters = new Parameters();
		
		parameters.setParameter(STATUS_DESCRIPTION, m_status.getResourceText(language));
		parameters.setParameter(FAILED, m_failed);
		parameters.setParameter(ID, m_server.getId());
		parameters.setParameter(NAME, m_server.getName());
		parameters.setParameter(PROXY_ALIAS, m_server.getProxy().getAlias());
		parameters.setParameter(STATUS_CODE, m_status);
		// A server with no accepted update publishes an empty update id.
		if(m_update == null){
			parameters.setParameter(UPDATE, "");
		}else{
			parameters.setParameter(UPDATE, m_update.getId().toString());
		}
		parameters.setParameter(VERSION, m_version.toString());

		return parameters;
	}

	public Element toXml(UiLanguage i_language) throws PssInternalException {
		return getParameters(i_language).toXml("row",XmlSyntax.ROWSET);
	}

	public boolean isActionRequired() throws PssInternalException {
		// Any status other than up to date needs action.
		if(m_status.isUpToDate()) return false;
		return true;
	}

	public ServerStatus getStatus() {
		return m_status;
	}

	public DbServer getServer() {
		return m_server;
	}

	public Update getUpdate() {
		return m_update;
	}
	
	@Override
	public String toString() {
		// If building the full description throws, only the server id is returned.
		try {
			return "" + m_server.getName() + " version(" + m_version + ") update(" + m_update + ") status(" + m_status + ") failed(" + m_failed +")";
		} catch (Exception e) {
			return Integer.toString(m_server.getId());
		}
	}

	public void setStatus(ServerStatus i_status) {
		m_status = i_status;
	}

	/** tell whether the current installed version matches the version provided */
	public ServerUpdatePair toServerUpdatePair(String i_relatedVersion) throws PssInternalException {
		// The pair carries the tracked status, update and time. When a related version is given,
		// the status is replaced by a comparison: installed 5.2.0 against 5.1.9 gives
		// UP_TO_DATE_STAGING, and against 5.3.0 gives APPLY_REQUIRED. A null related version keeps
		// the tracked status.
		ServerUpdatePair pair = new ServerUpdatePair(getServer(),getStatus(),getUpdate(),m_updateTime);
		if(i_relatedVersion != null){
			UpdateVersion relatedUpdateVersion = new UpdateVersion(i_relatedVersion);
			if(m_version.isHigherOrEqualThan(relatedUpdateVersion)){
				pair.setStatus(ServerStatus.UP_TO_DATE_STAGING);
			}else{
				pair.setStatus(ServerStatus.APPLY_REQUIRED);
			}
		}
		return pair;
	}
}
