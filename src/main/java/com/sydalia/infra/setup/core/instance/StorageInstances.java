/*
 * Reconciles the storage instances linked to one database instance with a list of storage names
 * reported for it. reportUsage first removes the links to storage instances that are no longer
 * reported. For each reported name it then loads or creates the storage instance, links it to the
 * database server's symmetric collector, adds the dependency and links it to focal installations
 * where they exist. It then stops the collector agent when that collector is monitored and has no
 * instances. Last, it syncs the proxy: a full sync if a created instance reused a recovered id, a
 * standard sync otherwise.
 */
package com.sydalia.infra.setup.core.instance;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

import java.util.LinkedList;

public class StorageInstances {
	private DbInstance m_databaseInstance;
	/**
	 * Set by handleRecoveredInstanceId while instances are installed and read by sync to choose a
	 * full sync; reportUsage clears it at the start of each call, so it describes only the latest
	 * report.
	 */
	private boolean m_isRecoveredInstanceId;
	public StorageInstances(DbInstance usingInstance) {
		MainThread.setMainThread(true);
		m_databaseInstance = usingInstance;
	}
	/**
	 * Order matters: uninstall only drops unreported storage, install then adds or updates the
	 * reported ones, stopAgent runs after both so the collector's instance count reflects the new
	 * links, and sync runs last so the proxy receives every change. With no names, every storage
	 * dependency is removed; a repeated name runs install twice for the same instance.
	 */
	public void reportUsage(String... storageInstanceNames) throws PssInternalException {
		m_isRecoveredInstanceId = false;
		LinkedList<String> reportedStorageInstancesNames = new LinkedList<String>();
		for (String name : storageInstanceNames) {
			reportedStorageInstancesNames.add(name);
		}
		uninstall(reportedStorageInstancesNames);
		install(reportedStorageInstancesNames);
		stopAgent();
		sync();
	}
	/**
	 * The proxy is the one of the database instance's server; a recovered id forces the full sync
	 * variant.
	 */
	private void sync() throws PssInternalException {
		int proxyId = m_databaseInstance.getServer().getProxy().getId();
		if (m_isRecoveredInstanceId) {
			SyncProxy.syncToProxyFull(proxyId, false);
		}
		else {
			SyncProxy.syncToProxyStandard(proxyId);
		}
	}
	/**
	 * Each early return keeps the agent running: no collector found, collector not monitored, or
	 * collector still has installation instances; only a monitored collector left with zero
	 * instances is stopped, with control errors ignored.
	 */
	private void stopAgent() throws PssInternalException {
		DbInstallation storageInstallation = getStorageCollector();
		if (storageInstallation == null) return;
		if (storageInstallation.getMonitored() == false) return;
		if (storageInstallation.getInstallationInstances(false).size() > 0) return;
		Agent agent = new Agent(storageInstallation.getId());
		agent.setIgnoreControlErrors(true);
		agent.stopAndWaitForStatus(0L);
	}
	/**
	 * Only dependencies whose minor instance has the storage technology are touched; other
	 * dependent technologies and storage names still being reported are left as they are.
	 */
	private void uninstall(LinkedList<String> reportedStorageInstancesNames) throws PssInternalException {
		for (DbInstanceDependency dependency : m_databaseInstance.getDependentMinorInstances()) {
			DbInstance storageInstance = dependency.getMinorInstance();
			if (storageInstance.getTechnology().getTechnologyCode().equals(RegisteredProductInfrastructure.TECHNOLOGY_STORAGE) == false) {
				continue;
			}
			if (reportedStorageInstancesNames.contains(storageInstance.getName())) {
				continue;
			}
			uninstallDependency(dependency);
		}
	}
	/**
	 * The dependency is deleted before the count is read, so it no longer counts; the storage
	 * instance is removed only when no other major instance depends on it, so storage shared with
	 * another database survives.
	 */
	private void uninstallDependency(DbInstanceDependency dependency) throws PssInternalException {
		DbInstance storageInstance = dependency.getMinorInstance();
		dependency.delete();
		if (storageInstance.getDependentMajorInstances().size() == 0) {
			new EntityInstance(storageInstance).remove(true);
		}
	}
	private void install(LinkedList<String> reportedStorageInstancesNames) throws PssInternalException {
		for (String name : reportedStorageInstancesNames) {
			install(name);
		}
	}
	/**
	 * The storage instance must exist before it can be linked, so it is loaded or created first;
	 * the two focal links are optional and skipped when no such focal is installed.
	 */
	private void install(String storageInstanceName) throws PssInternalException {
		DbInstance storageInstance = installGetStorageInstance(storageInstanceName);
		installConnectToCollector(storageInstance);
		installAddDependeny(storageInstance);
		installConnectToFocal(storageInstance, RegisteredProductPw.PRODUCT_CODE);
		installConnectToFocal(storageInstance, RegisteredProductAlertsFocal.PRODUCT_CODE);
	}
	private void installConnectToFocal(DbInstance storageInstance, ProductCode focalProduct) throws PssInternalException {
		// The focal is looked up on the storage instance server's proxy, not on a single server; a
		// null result means that product has no focal there.
		DbInstallation focal = DbInstallation.loadByProductAndType(storageInstance.getServer().getProxy(), focalProduct, InstallationCode.FOCAL, false, false);
		if (focal == null) return;
		DbInstanceInstallation dbInstanceInstallation = new DbInstanceInstallation(storageInstance, focal, true);
		dbInstanceInstallation.addOrUpdate();
	}
	private void installAddDependeny(DbInstance storageInstance) throws PssInternalException {
		DbInstanceDependency dependency = new DbInstanceDependency(m_databaseInstance, storageInstance, true);
		dependency.addOrUpdate();
	}
	/**
	 * Picks the collector product by the database technology: Oracle and DB2 map to their own
	 * products, and any other technology falls back to SQL Server. The installation is then looked
	 * up on the database instance's server.
	 */
	private DbInstallation getStorageCollector() throws PssInternalException {
		ProductCode productCode;
		InstallationCode installationCode;
		if (m_databaseInstance.getTechnology().getTechnologyCode().equals(RegisteredProductOracle.TECHNOLOGY_ORACLE)) {
			productCode = RegisteredProductOracle.PRODUCT_CODE;
			installationCode = RegisteredProductOracle.INSTALLATION_SYMMETRIC_COLLECTOR;
		}
		else if (m_databaseInstance.getTechnology().getTechnologyCode().equals(RegisteredProductDb2.TECHNOLOGY_DB2)) {
			productCode = RegisteredProductDb2.PRODUCT_CODE;
			installationCode = RegisteredProductDb2.INSTALLATION_SYMMETRIC_COLLECTOR;
		}
		else {
			productCode = RegisteredProductSqlServer.PRODUCT_CODE;
			installationCode = RegisteredProductSqlServer.INSTALLATION_SYMMETRIC_COLLECTOR;
		}
		return DbInstallation.loadByServerProductAndType(m_databaseInstance.getServer(), productCode, installationCode, true, false);
	}
	private void installConnectToCollector(DbInstance storageInstance) throws PssInternalException {
		// Uses the same lookup as stopAgent, so the storage instance is linked to the same
		// collector that stopAgent later checks.
		DbInstallation collector = getStorageCollector();
		DbInstanceInstallation dbInstanceInstallation = new DbInstanceInstallation(storageInstance, collector, true);
		dbInstanceInstallation.addOrUpdate();
	}
	
	/**
	 * Looks up an existing storage instance by name under the proxy of the first app tier's
	 * environment. Only when none exists is a new one built on the database server, in that
	 * environment; any recovered id is attached before add so the new row carries it.
	 */
	private DbInstance installGetStorageInstance(String storageInstanceName) throws PssInternalException {
		DbEnvironment dbEnvironment = m_databaseInstance.getAppTiers().getFirstAppTier().getEnvironment();
		DbInstance dbInstance = DbInstance.loadByProxyAndName(dbEnvironment.getProxy(), RegisteredProductInfrastructure.TECHNOLOGY_STORAGE, storageInstanceName, false, false);
		if (dbInstance != null) {
			return dbInstance;
		}
		EntityInstance instance = new EntityInstance(storageInstanceName, RegisteredProductInfrastructure.TECHNOLOGY_STORAGE, m_databaseInstance.getServer(), dbEnvironment.getName(), "Storage");
		handleRecoveredInstanceId(instance, storageInstanceName);
		return instance.add();
	}
	/**
	 * Reuses an id only when two lookups both succeed: a storage instance of that name under a
	 * deleted server on this proxy, and a deleted translated id for it. If either is missing, the
	 * instance gets a fresh id and the sync flag stays unchanged.
	 */
	private void handleRecoveredInstanceId(EntityInstance instance, String storageInstanceName) throws PssInternalException {
    	DbProxy dbProxy = m_databaseInstance.getServer().getProxy();
    	DbInstance deletedMain = DbInstance.loadByProxyAndNameIncludingDeletedServer(dbProxy, RegisteredProductInfrastructure.TECHNOLOGY_STORAGE, storageInstanceName, true, false);
    	if (deletedMain == null) {
    		return;
    	}
    	DbProxyTranslatedId translatedId = DbProxyTranslatedId.loadOnlyDeletedByProxyAndMainId(dbProxy, deletedMain.getId(), DbInstance.class.getSimpleName(), false);
    	if (translatedId == null) {
    		return;
    	}
    	m_isRecoveredInstanceId = true;
    	instance.setRecoveredInstanceId(translatedId.getIdProxy());
		
	}
}
