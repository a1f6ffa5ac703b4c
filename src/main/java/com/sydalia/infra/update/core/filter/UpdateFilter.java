/*
 * Base class for update filters that choose which servers an update targets. A subclass is set up
 * through init, which must run first because it stores the update id used for caching and logging.
 * Each subclass supplies getServersFilter and toXml. getServers is the public entry point: it may
 * return a result cached in UpdatesCache under the update id and both flags. Otherwise it asks the
 * subclass for servers, logs them at finest level, may merge in the infrastructure product's focal
 * servers, and writes the result back to the cache.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;

import org.jdom.Element;

public abstract class UpdateFilter {
	private UpdateId m_updateId;
	/**
	 * With onlyMandatory true, a subclass returns only the servers it treats as required, which
	 * can be an empty set.
	 */
	protected abstract DbServers getServersFilter(boolean onlyMandatory) throws PssInternalException;
	
	public final DbServers getServers(boolean onlyMandatory, boolean addAutoStaging, boolean useCache) throws PssInternalException {
		if (useCache) {
			DbServers result = UpdatesCache.getUpdateFilterServers(m_updateId, onlyMandatory, addAutoStaging);
			// A null from the cache means there is no entry for this key, so the filter is
			// computed below.
			if (result != null)
				return result;
		}
		
		DbServers result = getServersFilterWorker(onlyMandatory, addAutoStaging);
		
		if (useCache)
			UpdatesCache.setUpdateFilterServers(m_updateId, onlyMandatory, addAutoStaging, result);
		
		return result;
	}
	
	private DbServers getServersFilterWorker(boolean onlyMandatory, boolean addAutoStaging) throws PssInternalException {
		DbServers result = getServersFilter(onlyMandatory);
		if (UpdateLogger.isLoggerLevelEnabled(Level.FINEST))
			UpdateLogger.finest("filter (" + getClass().getSimpleName() + ") (" + toString() + ") for " + m_updateId + " servers are " + result.getNamesList());
		
		// Auto staging adds every server of the infrastructure product's focal installation and
		// skips servers already in the result.
		if (addAutoStaging) {
			DbInstallations proxyInstallations = UpdatesCache.getInstallations(RegisteredProductInfrastructure.PRODUCT_CODE, InstallationCode.FOCAL);
			for (DbServer proxyServer : proxyInstallations.getServers())
				result.addIfNotExists(proxyServer);
			return result;
		}
		
		return result;
	}
	
	public abstract Element toXml() throws PssInternalException;
	
	public void init(UpdateId updateId, Element filterElement) throws PssInternalException {
		m_updateId = updateId;
	}
	
	protected UpdateId getUpdateId() {
		return m_updateId;
	}
	
	protected String getFilterElementData(Element filterElement, String name, boolean mandatory) throws PssInternalException {
		String value = filterElement.getAttributeValue(name);
		// A missing optional attribute yields null, while a missing mandatory one raises
		// InfraException naming the attribute.
		if (mandatory && value == null)
			throw new InfraException(null, "update filter missing attribute: " + name);
		
		return value;
	}
	
}
