/*
 * Applies the database changes for this upgrade step for one proxy, read once in the constructor
 * and kept in m_proxy. doWork runs a fixed sequence: it registers TPM, storage and J2EE
 * product/installation types, fixes environment Smartlink and PeopleSoft settings, stamps
 * installations on unmonitored servers with the new version, lowers user names and moves admin to
 * id 500, adds OS and VC apptiers and VM flags, backs up and then deletes groupings, and removes
 * ORSMT installations and storage apptier connections before a final database clean. Some steps
 * work only on m_proxy's data, while others load every environment, server, installation or
 * grouping.
 */
package com.sydalia.infra.upgrade.v90tov95.db;

import com.sydalia.infra.applications.core.ApplicationSmartlink;
import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.general.DriverCleanInfraDb;
import com.sydalia.infra.cli.drivers.settingsadmin.grouping.ExportGroupingSettings;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbApplicationApptier;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbApptiersConnections;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbGroupDefinition;
import com.sydalia.infra.db.DbGroupDefinitions;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProduct;
import com.sydalia.infra.db.DbProductInstallationType;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.DbTechnologyType;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUserRole;
import com.sydalia.infra.db.DbUsers;
import com.sydalia.infra.db.DbUsersRoles;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.smartlink.correlation.Correlation;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.storage.setup.components.RegisteredProductStorage;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.io.File;

public class SchemaUpgrade
{
	/**
	 * The proxy this upgrade runs for; it limits some steps to that proxy's environments and
	 * servers and decides whether the main-installation steps run.
	 */
	private DbProxy m_proxy = null;

	public SchemaUpgrade(int proxyId) throws PssInternalException
	{
		m_proxy = DbProxy.loadById(proxyId, true);
	}


	public void doWork() throws PssInternalException
	{
		// Product and installation types are registered before any step that may rely on them.
		addTpm();
		addStorage();
		addJ2ee();

		new FixDoubleTier().doWork();

		// Smartlink is set on this proxy's environments, while the PeopleSoft step that follows
		// covers every environment.
		setEnvironmentsSmartLink();
		setEnvironmentsPeoplesoft();

		// Unmonitored servers get their installation version set directly here, since nothing else
		// on those servers updates it.
		upgradeUnmonitoredServers();

		Roles.getInstance().deleteEmptyRoles(false);

		// Names are lowered first so that handleAdminUserId can find the admin user by its
		// lowercase name "admin", even if it was stored as "Admin".
		changeUsersCase();
		handleAdminUserId();

		new UpdateApptiersLocation().doWork();
		// OS apptiers are added after apptier locations are updated; updateVmServers then flags
		// servers that host VM instances.
		new OsApptiers().doWork();
		updateVmServers();

		new VcApptiers().doWork();

		// Groupings are exported to a file before they are deleted.
		handleGroupings();

		deleteOrsmt();

		deleteStorageApptiersConnections();

		// Cleaning runs last, after every deletion above has been made.
		DriverCleanInfraDb.clean();
	}

	private void updateVmServers() throws PssInternalException
	{
		// Marks servers hosting 'VM' instances as vm servers.
		for (DbServer server : DbServers.loadAll(true, false))
		{
			// A server with no VM-technology instance is skipped; one or more such instances marks
			// it as a VM server.
			if (server.getInstances(true).filterByTechnology(RegisteredProductInsight.TECHNOLOGY_VM).size() == 0)
			{
				continue;
			}

			server.setVm(true);
			server.update();
		}
	}

	private void handleAdminUserId() throws PssInternalException
	{
		if (!RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(m_proxy))
		{
			// Only relevant where the main infrastructure installation exists.
			return;
		}

		// The admin user must end up with id 500; a user with another id is replaced by a copy
		// under this id.
		int requiredId = 500;
		DbUser existingAdmin = DbUser.loadByName("admin", true);
		if (existingAdmin.getId() == requiredId)
		{
			// If admin has the correct id nothing needs to be done.
			return;
		}

		DbUser.cleanDeleted();

		// A new user row with id 500 takes over the name and password of the old admin.
		DbUser newAdmin = new DbUser(requiredId, true);
		newAdmin.setName(existingAdmin.getName());
		newAdmin.setPassword(existingAdmin.getPassword());
		newAdmin.add();

		// Roles are copied to the new user before any are deleted, so admin keeps every role
		// throughout.
		for (DbUserRole existingUserRole : DbUsersRoles.loadByUser(existingAdmin).getList())
		{
			new DbUserRole(newAdmin, existingUserRole.getRole(), true).addOrUpdate();
		}

		// The old user's roles are loaded again and removed, so the old row can then be deleted.
		for (DbUserRole existingUserRole : DbUsersRoles.loadByUser(existingAdmin).getList())
		{
			existingUserRole.delete();
		}

		existingAdmin.delete();

		// Cached role and user data are cleared because the admin's id has changed.
		CacheManager.clearLocalCache();
	}

	private void changeUsersCase() throws PssInternalException
	{
		if (!RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(m_proxy))
		{
			// Only relevant where the main infrastructure installation exists.
			return;
		}

		for (DbUser dbUser : DbUsers.loadAll().getList())
		{
			// Example: "Admin" becomes "admin" and is updated, while "admin" is unchanged and
			// skipped.
			String lower = EnhancedString.lower(dbUser.getName());
			if (dbUser.getName().equals(lower))
			{
				continue;
			}

			dbUser.setName(lower);
			dbUser.update();
		}
	}

	private void handleGroupings() throws PssInternalException
	{
		backupGroupings();
		deleteGroupings();
	}

	private void deleteGroupings() throws PssInternalException
	{
		// Loaded once and passed to every grouping so their translations are removed on all
		// proxies.
		DbProxies allProxies = DbProxies.loadAll(false);

		for (DbGroupDefinition group : DbGroupDefinitions.loadAll(false).getList())
		{
			// Web groupings are kept; groupings of every other technology are deleted with their
			// translations.
			if (RegisteredProductWeb.TECHNOLOGY_WEB.equals(group.getTechnology()))
			{
				continue;
			}

			group.deleteTranslations(allProxies, null);
			group.delete();
		}
	}

	private void backupGroupings() throws PssInternalException
	{
		if (!RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(m_proxy))
		{
			// Only relevant where the main infrastructure installation exists.
			return;
		}

		// A relative path under the working directory; if the file already exists, the earlier
		// backup is kept and not overwritten when the upgrade runs again.
		String path = "./products/i3fp/upgrade/groupings.xml";
		if (new File(path).exists())
		{
			return;
		}

		// The export driver is given the same arguments a command-line call would pass, naming the
		// settings file to write.
		String[] args = {"-settingsfile", path};
		Arguments arguments = new Arguments(args);

		ExportGroupingSettings export = new ExportGroupingSettings();
		export.setArguments(arguments);
		export.doExport();
	}

	private void upgradeUnmonitoredServers() throws PssInternalException
	{
		for (DbServer dbServer : DbServers.loadByProxy(m_proxy, true, true))
		{
			if (dbServer.getMonitored())
			{
				// Monitored servers are skipped.
				continue;
			}

			upgradeUnmonitoredServer(dbServer);
		}
	}

	private void upgradeUnmonitoredServer(DbServer dbServer) throws PssInternalException
	{
		for (DbInstallation dbInstallation : dbServer.getInstallations(true))
		{
			// Each installation on the server is set to "9.5.0", whatever version it had before.
			dbInstallation.setVersion("9.5.0");
			dbInstallation.update();
		}
	}

	private void setEnvironmentsSmartLink() throws PssInternalException
	{
		for (DbEnvironment dbEnvironment : DbEnvironments.loadByProxy(m_proxy))
		{
			setEnvironmentsSmartLink(dbEnvironment);
		}
	}

	private void setEnvironmentsPeoplesoft() throws PssInternalException
	{
		// PeopleSoft environments get the 'PeopleSoft' application type and their tiers.
		for (DbEnvironment dbEnvironment : DbEnvironments.loadAll())
		{
			setEnvironmentsPeoplesoft(dbEnvironment);
		}
	}

	private void setEnvironmentsPeoplesoft(DbEnvironment dbEnvironment) throws PssInternalException
	{
		// Only environments with the PeopleSoft correlation code are changed here.
		if (!Correlation.PPS.equals(dbEnvironment.getCorrelationCode()))
		{
			return;
		}

		DbApplicationType dbApplicationType = DbApplicationType.loadByName("PeopleSoft", true);
		dbEnvironment.setApplicationType(dbApplicationType);
		dbEnvironment.update();

		// Missing tiers are added before their original application apptiers are set, so new tiers
		// get theirs too; the OS tier is handled separately.
		setEnvironmentsPeoplesoftAddMissingTiers(dbEnvironment);
		setEnvironmentsPeoplesoftTiers(dbEnvironment);
		setEnvironmentsPeoplesoftOsTier(dbEnvironment);
	}

	private void setEnvironmentsPeoplesoftAddMissingTiers(DbEnvironment dbEnvironment) throws PssInternalException
	{
		// Adds missing web, J2EE, Tuxedo and database tiers.
		setEnvironmentsPeoplesoftAddMissingTier(dbEnvironment, RegisteredProductWeb.TECHNOLOGY_WEB);
		setEnvironmentsPeoplesoftAddMissingTier(dbEnvironment, RegisteredProductJ2ee.TECHNOLOGY_J2EE);
		setEnvironmentsPeoplesoftAddMissingTier(dbEnvironment, RegisteredProductInsight.TECHNOLOGY_TUXEDO);


		// Oracle or SQL Server database tier.
		if (DbmsParameters.isOracleEnvironment(dbEnvironment.getProxy()))
		{
			setEnvironmentsPeoplesoftAddMissingTier(dbEnvironment, RegisteredProductOracle.TECHNOLOGY_ORACLE);
		}
		else
		{
			setEnvironmentsPeoplesoftAddMissingTier(dbEnvironment, RegisteredProductSqlServer.TECHNOLOGY_SQL);
		}
	}

	private void setEnvironmentsPeoplesoftAddMissingTier(DbEnvironment dbEnvironment, TechnologyCode technologyCode) throws PssInternalException
	{
		// Nothing is added if the environment already has a tier of this technology; a new tier
		// takes the technology's resource text as its name.
		if (DbAppTiers.loadByEnvironmentAndTechnologySorted(dbEnvironment, technologyCode).size() > 0)
		{
			return;
		}

		EntityTier tier = new EntityTier(technologyCode.getResourceTextSafe(), dbEnvironment, technologyCode);
		tier.add(false);
	}

	private void setEnvironmentsPeoplesoftOsTier(DbEnvironment dbEnvironment) throws PssInternalException
	{
		// The lookup can return null, in which case an OS tier is created before application
		// apptier 114 is set on it.
		DbAppTier os = DbAppTier.loadByEnvironmentAndTechnology(dbEnvironment, RegisteredProductInsight.TECHNOLOGY_OS, false);
		if (os == null)
		{
			os = new EntityTier(RegisteredProductInsight.TECHNOLOGY_OS.getResourceTextSafe(), dbEnvironment, RegisteredProductInsight.TECHNOLOGY_OS).add(false);
		}

		DbApplicationApptier originalApplicationApptier = DbApplicationApptier.loadById(114, true);
		os.setOriginalApptierApplication(originalApplicationApptier);
		os.update();
	}

	private void setEnvironmentsPeoplesoftTiers(DbEnvironment dbEnvironment) throws PssInternalException
	{
		for (DbAppTier dbAppTier : DbAppTiers.loadByEnvironmentSortedByOrder(dbEnvironment))
		{
			// Tiers with a TAC order of 0 are skipped.
			if (dbAppTier.getTacOrder() == 0)
			{
				continue;
			}

			int original;
			if (dbAppTier.getTechnologyCode().equals(RegisteredProductWeb.TECHNOLOGY_WEB))
			{
				original = 110;
			}
			else if (dbAppTier.getTechnologyCode().equals(RegisteredProductJ2ee.TECHNOLOGY_J2EE))
			{
				original = 111;
			}
			else if (dbAppTier.getTechnologyCode().equals(RegisteredProductInsight.TECHNOLOGY_TUXEDO))
			{
				original = 112;
			}
			else if (dbAppTier.getTechnologyCode().equals(RegisteredProductOracle.TECHNOLOGY_ORACLE))
			{
				// Oracle and SQL Server tiers both map to application apptier 113; for example a
				// J2EE tier gets 111 and a Tuxedo tier gets 112.
				original = 113;
			}
			else if (dbAppTier.getTechnologyCode().equals(RegisteredProductSqlServer.TECHNOLOGY_SQL))
			{
				original = 113;
			}
			else
			{
				// Other technologies are left unchanged.
				continue;
			}

			// Loaded for each matching tier; the id comes from the technology checks above.
			DbApplicationApptier originalApplicationApptier = DbApplicationApptier.loadById(original, true);

			dbAppTier.setOriginalApptierApplication(originalApplicationApptier);
			dbAppTier.update();
		}
	}

	private void setEnvironmentsSmartLink(DbEnvironment dbEnvironment) throws PssInternalException
	{
		// PeopleSoft environments are left out here.
		if (Correlation.PPS.equals(dbEnvironment.getCorrelationCode()))
		{
			// PeopleSoft environments are skipped.
			return;
		}

		// Smartlink is enabled if at least one tier's technology supports it; example: web,
		// database and OS tiers, where only web supports it, give true. With no such tier it is
		// set to false.
		boolean enableSmartlink = false;
		for (DbAppTier dbAppTier : DbAppTiers.loadByEnvironmentSortedByOrder(dbEnvironment))
		{
			if (dbAppTier.getTechnologyCode().isSmartlinkForEnvironment())
			{
				enableSmartlink = true;
			}
		}

		ApplicationSmartlink.setEnvironmentSmartlink(dbEnvironment, enableSmartlink, false);
	}

	private void addTpm() throws PssInternalException
	{
		// addIfNotExist keeps a second run from adding the TPM product twice.
		DbProduct product = new DbProduct(RegisteredProductTpm.PRODUCT_CODE, true);
		product.setFolder("tpm");
		product.addIfNotExist();

		// The registered products cache is cleared after the product is added so later lookups see
		// it.
		RegisteredProducts.clearCache();

		DbInstallationType installationType = DbInstallationType.loadByCode(InstallationCode.FOCAL, true);
		DbProductInstallationType type = new DbProductInstallationType(product, installationType, true);
		type.setUseIvp(true);
		type.setUseJre(true);
		type.addOrUpdate();

		// TPM focal is installed on the server of the PW focal installation on this proxy, with
		// the same version as that installation.
		DbInstallation pwInstallation = RegisteredProductPw.TYPE_FOCAL.getInstalledDbInstallation(m_proxy);
		new EntityInstallation(pwInstallation.getServer(), RegisteredProductTpm.TYPE_FOCAL).add(pwInstallation.getVersion());
	}

	private void addStorage() throws PssInternalException
	{
		DbTechnology technologySt = DbTechnology.loadByCode(RegisteredProductStorage.TECHNOLOGY_STORAGE, true);

		// The storage mapping technology is created or updated with DB type and shown to users and
		// in the tree.
		DbTechnology technologySm = new DbTechnology(RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING, true);
		technologySm.setType(DbTechnologyType.loadByCode("DB", true));
		technologySm.setShowToUser(true);
		technologySm.setShowInTree(true);
		technologySm.setI3Based("I3");
		technologySm.addOrUpdate();

		// The storage product is tied to the mapping technology; the collector installation type
		// below uses the storage technology.
		DbProduct productSt = new DbProduct(RegisteredProductStorage.PRODUCT_CODE, true);
		productSt.setFolder("storage");
		productSt.setTechnology(technologySm);
		productSt.addIfNotExist();

		RegisteredProducts.clearCache();

		// The collector installation type is not an agent; the mapping type below is an agent.
		// Neither is per instance.
		DbInstallationType typeStcol = new DbInstallationType(RegisteredProductStorage.INSTALLATION_COLLECTOR, true);
		typeStcol.setIsAgent(false);
		typeStcol.setPerInstance(false);
		typeStcol.setTechnology(technologySt);
		typeStcol.addOrUpdate();

		DbInstallationType typeStmap = new DbInstallationType(RegisteredProductStorage.INSTALLATION_MAPPING, true);
		typeStmap.setIsAgent(true);
		typeStmap.setPerInstance(false);
		typeStmap.setTechnology(technologySm);
		typeStmap.addOrUpdate();

		// Both storage installation types are linked to the storage product with IVP and JRE use
		// turned on.
		DbProductInstallationType productTypeStcol = new DbProductInstallationType(productSt, typeStcol, true);
		productTypeStcol.setUseIvp(true);
		productTypeStcol.setUseJre(true);
		productTypeStcol.addOrUpdate();

		DbProductInstallationType productTypeStmap = new DbProductInstallationType(productSt, typeStmap, true);
		productTypeStmap.setUseIvp(true);
		productTypeStmap.setUseJre(true);
		productTypeStmap.addOrUpdate();
	}

	private void addJ2ee() throws PssInternalException
	{
		DbProduct productJe = DbProduct.loadByCode(RegisteredProductJ2ee.PRODUCT_CODE, true);

		DbInstallationType typeJrcol = DbInstallationType.loadByCode(RegisteredProductJ2ee.INSTALLATION_REMOTE_COLLECTOR, true);

		// Links J2EE's remote collector installation type to the J2EE product with IVP and JRE use
		// turned on.
		DbProductInstallationType productTypeJrcol = new DbProductInstallationType(productJe, typeJrcol, true);
		productTypeJrcol.setUseIvp(true);
		productTypeJrcol.setUseJre(true);
		productTypeJrcol.addOrUpdate();
	}

	private void deleteOrsmt() throws PssInternalException
	{
		for (DbInstallation installation : DbInstallations.loadAll(true))
		{
			// Installations are matched by their installation code "ORSMT" and removed through
			// EntityInstallation.
			if (installation.getType().getInstallationCode().getCode().equals("ORSMT"))
			{
				EntityInstallation entityInstallation = new EntityInstallation(installation);
				entityInstallation.remove(true);
			}
		}
	}

	private void deleteStorageApptiersConnections() throws PssInternalException
	{
		// Clean apptiers connections for 'Storage' technology apptiers.
		for (DbAppTier apptier : DbAppTiers.loadByTechnology(RegisteredProductStorage.TECHNOLOGY_STORAGE))
		{
			// Every connection of each Storage-technology apptier is deleted; the apptiers
			// themselves are kept.
			DbApptiersConnections.deleteAllByApptier(apptier);
		}
	}

}
