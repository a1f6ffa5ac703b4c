/*
 * Defines the "framework" setup process, which plugs into the shared SetupProcess pipeline by
 * supplying its name, localized display name, priority, collection entries, components and
 * installers. The many string constants are keys into the process parameters. loadSelfParameters
 * writes the server of the installed focal infrastructure installation under
 * PARAMETER_SERVER_I3FP. getComponents hands that same parameter key to the factory that produces
 * the mandatory focal component, so the loaded value and the component refer to one server. Two
 * static predicates let other code tell whether a product, or a product plus installation code,
 * belongs to the framework.
 */
package com.sydalia.infra.setup.components.processes;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.framework.EntryFrameworkPermissionsCheck;
import com.sydalia.infra.setup.components.entries.framework.EntryFrameworkSyntax;
import com.sydalia.infra.setup.components.entries.framework.EntryFrameworkUninstallInstances;
import com.sydalia.infra.setup.components.entries.framework.EntryFrameworkUninstallMain;
import com.sydalia.infra.setup.components.entries.framework.EntryI3fpSupportMatrix;
import com.sydalia.infra.setup.components.installers.framework.InstallerCleanOrphanIndepthFocals;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessPriority;
import com.sydalia.infra.setup.core.process.SetupProcessRenameMoveInterface;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.types.dbtype.DbType;
import com.sydalia.pw.setup.components.types.dbtype.FactoryDbType;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

public class SetupProcessFramework extends SetupProcess implements SetupProcessRenameMoveInterface
{
	/**
	 * Identifier returned by getName.
	 */
	public static final String PROCESS_NAME = "framework";

	/**
	 * Keys for per-product server machine names; of these, only PARAMETER_SERVER_I3FP is written
	 * in this class, by loadSelfParameters.
	 */
	public static final String PARAMETER_SERVER_I3FP = "i3fp-server-machine-name";
	public static final String PARAMETER_SERVER_PW = "pw-server-machine-name";
	public static final String PARAMETER_SERVER_ALERTS = "alerts-server-machine-name";
	public static final String PARAMETER_SERVER_INSIGHT = "insight-server-machine-name";
	public static final String PARAMETER_SERVER_FORESIGHT = "foresight-server-machine-name";

	/**
	 * Keys for per-product install flags, held in the process parameters like every other key
	 * here.
	 */
	public static final String PARAMETER_INSTALL_PW = "install-pw";
	public static final String PARAMETER_INSTALL_ALERTS = "install-alerts";
	public static final String PARAMETER_INSTALL_INSIGHT = "install-insight";
	public static final String PARAMETER_INSTALL_FORESIGHT = "install-foresight";

	public static final String PARAMETER_GUI_PORT = "gui-port";
	public static final String PARAMETER_GUI_SHUTDOWN_PORT = "gui-shutdown-port";

	/**
	 * Database connection keys; getDbType reads PARAMETER_DBMS_TYPE and turns its value into a
	 * DbType.
	 */
	public static final String PARAMETER_DBMS_TYPE = "dbms-type";
	public static final String PARAMETER_DBMS_INSTANCE = "dbms-instance";
	public static final String PARAMETER_DBMS_DBA_USER = "dbms-dba-user";
	public static final String PARAMETER_DBMS_DBA_ENCRYPTED_PASSWORD = "dbms-dba-encrypted-password";
	// constants dbServer name
	public static final String PARAMETER_DBMS_SERVER = "dbms-server";
	public static final String PARAMETER_MANUAL_SCHEMA = "manual-schema";
	public static final String PARAMETER_IS_PARTITIONED = "is-partitioned";
	public static final String PARAMETER_DBMS_VERSION = "dbms-version";
	public static final String PARAMETER_DBMS_SERVICE = "dbms-service";
	public static final String PARAMETER_DBMS_PORT = "dbms-port";
	public static final String PARAMETER_DBMS_I3_USER = "dbms-i3-user";
	public static final String PARAMETER_DBMS_I3_ENCRYPTED_PASSWORD = "dbms-i3-encrypted-password";

	/**
	 * Tablespace keys come in four families, large, medium, small and sts, each with a name and,
	 * below, an initial, uniform and extent size, plus one temp tablespace with name and file.
	 */
	public static final String PARAMETER_DBMS_TABLESPACES_FOLDER = "dbms-tablespaces-folder";
	public static final String PARAMETER_DBMS_TABLESPACE_TEMP_NAME = "dbms-tablespace-temp-name";
	public static final String PARAMETER_DBMS_TABLESPACE_TEMP_FILE = "dbms-tablespace-temp-file";
	public static final String PARAMETER_DBMS_TABLESPACE_LARGE_NAME = "dbms-tablespace-large-name";
	public static final String PARAMETER_DBMS_TABLESPACE_MEDIUM_NAME = "dbms-tablespace-medium-name";
	public static final String PARAMETER_DBMS_TABLESPACE_SMALL_NAME = "dbms-tablespace-small-name";
	public static final String PARAMETER_DBMS_TABLESPACE_STS_NAME = "dbms-tablespace-sts-name";

	public static final String PARAMETER_DBMS_TABLESPACE_LARGE_INITIAL_SIZE = "dbms-tablespace-large-initial-size";
	public static final String PARAMETER_DBMS_TABLESPACE_MEDIUM_INITIAL_SIZE = "dbms-tablespace-medium-initial-size";
	public static final String PARAMETER_DBMS_TABLESPACE_SMALL_INITIAL_SIZE = "dbms-tablespace-small-initial-size";
	public static final String PARAMETER_DBMS_TABLESPACE_STS_INITIAL_SIZE = "dbms-tablespace-sts-initial-size";

	public static final String PARAMETER_DBMS_TABLESPACE_LARGE_UNIFOM_SIZE = "dbms-tablespace-large-uniform-size";
	public static final String PARAMETER_DBMS_TABLESPACE_MEDIUM_UNIFORM_SIZE = "dbms-tablespace-medium-uniform-size";
	public static final String PARAMETER_DBMS_TABLESPACE_SMALL_UNIFORM_SIZE = "dbms-tablespace-small-uniform-size";
	public static final String PARAMETER_DBMS_TABLESPACE_STS_UNIFORM_SIZE = "dbms-tablespace-sts-uniform-size";

	public static final String PARAMETER_DBMS_TABLESPACE_LARGE_EXTENT_SIZE = "dbms-tablespace-large-extent-size";
	public static final String PARAMETER_DBMS_TABLESPACE_MEDIUM_EXTENT_SIZE = "dbms-tablespace-medium-extent-size";
	public static final String PARAMETER_DBMS_TABLESPACE_SMALL_EXTENT_SIZE = "dbms-tablespace-small-extent-size";
	public static final String PARAMETER_DBMS_TABLESPACE_STS_EXTENT_SIZE = "dbms-tablespace-sts-extent-size";

	/**
	 * Index keys follow the same name, initial, uniform and extent pattern as the tablespaces, but
	 * for large, medium and small only.
	 */
	public static final String PARAMETER_DBMS_IND_LARGE_NAME = "dbms-ind-large-name";
	public static final String PARAMETER_DBMS_IND_MEDIUM_NAME = "dbms-ind-medium-name";
	public static final String PARAMETER_DBMS_IND_SMALL_NAME = "dbms-ind-small-name";

	public static final String PARAMETER_DBMS_IND_LARGE_INITIAL_SIZE = "dbms-ind-large-initial-size";
	public static final String PARAMETER_DBMS_IND_MEDIUM_INITIAL_SIZE = "dbms-ind-medium-initial-size";
	public static final String PARAMETER_DBMS_IND_SMALL_INITIAL_SIZE = "dbms-ind-small-initial-size";

	public static final String PARAMETER_DBMS_IND_LARGE_UNIFOM_SIZE = "dbms-ind-large-uniform-size";
	public static final String PARAMETER_DBMS_IND_MEDIUM_UNIFORM_SIZE = "dbms-ind-medium-uniform-size";
	public static final String PARAMETER_DBMS_IND_SMALL_UNIFORM_SIZE = "dbms-ind-small-uniform-size";

	public static final String PARAMETER_DBMS_IND_LARGE_EXTENT_SIZE = "dbms-ind-large-extent-size";
	public static final String PARAMETER_DBMS_IND_MEDIUM_EXTENT_SIZE = "dbms-ind-medium-extent-size";
	public static final String PARAMETER_DBMS_IND_SMALL_EXTENT_SIZE = "dbms-ind-small-extent-size";

	/**
	 * Remaining database keys: database name, Windows authentication switch and file groups.
	 */
	public static final String PARAMETER_DBMS_DATABASE = "dbms-database";
	public static final String PARAMETER_DBMS_USE_WIN_AUTHENTICATION = "dbms-use-win-authentication";
	public static final String PARAMETER_DBMS_FILE_GROUPS = "dbms-file-groups";

	@Override
	public String getName()
	{
		return PROCESS_NAME;
	}

	@Override
	public String getNiceName() throws PssInternalException
	{
		// The language is built from this process's own parameters, so the display name follows
		// whatever language those parameters select.
		UiLanguage language=new UiLanguage(this.getParameters());

		return new UiMessageConstants(language).getConstantSafe("IN_SETUP_PROCESS_FRAMEWORK");
	}

	@Override
	protected SetupProcessPriority getPriority()
	{
		// Reports the FRAMEWORK priority to the SetupProcess base class.
		return SetupProcessPriority.FRAMEWORK;
	}

	/**
	 * Pulls the product code and the installation code off the installation and applies the
	 * code-based rule below.
	 */
	static public boolean isFrameworkInstallation(DbInstallation dbInstallation) throws PssInternalException
	{
		return isFrameworkInstallation(dbInstallation.getProduct().getProductCode(), dbInstallation.getType().getInstallationCode());
	}

	/**
	 * PW, alerts focal, alerts point and foresight count whatever the installation code;
	 * infrastructure and insight count only when the code is FOCAL. For example, infrastructure
	 * with a non-FOCAL code falls through both checks and returns false. The installation code is
	 * consulted only for those two products, while productCode is dereferenced on the first check.
	 */
	static public boolean isFrameworkInstallation(ProductCode productCode, InstallationCode installationCode) throws PssInternalException
	{
		if (productCode.equals(RegisteredProductPw.PRODUCT_CODE))
		{
			return true;
		}
		if (productCode.equals(RegisteredProductAlertsFocal.PRODUCT_CODE))
		{
			return true;
		}
		if (productCode.equals(RegisteredProductAlertsPoint.PRODUCT_CODE))
		{
			return true;
		}
		if (productCode.equals(RegisteredProductForesight.PRODUCT_CODE))
		{
			return true;
		}
		if (productCode.equals(RegisteredProductInfrastructure.PRODUCT_CODE))
		{
			if (installationCode.equals(InstallationCode.FOCAL))
			{
				return true;
			}
		}
		if (productCode.equals(RegisteredProductInsight.PRODUCT_CODE))
		{
			if (installationCode.equals(InstallationCode.FOCAL))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Accepts the same six products as isFrameworkInstallation but ignores installation type, so
	 * any product that passes there also passes here, while infrastructure or insight with a
	 * non-FOCAL installation passes only here.
	 */
	static public boolean isFrameworkProduct(ProductCode productCode) throws PssInternalException
	{

		if (productCode.equals(RegisteredProductInfrastructure.PRODUCT_CODE))
		{
			return true;
		}
		if (productCode.equals(RegisteredProductPw.PRODUCT_CODE))
		{
			return true;
		}
		if (productCode.equals(RegisteredProductAlertsFocal.PRODUCT_CODE))
		{
			return true;
		}
		if (productCode.equals(RegisteredProductAlertsPoint.PRODUCT_CODE))
		{
			return true;
		}
		if (productCode.equals(RegisteredProductInsight.PRODUCT_CODE))
		{
			return true;
		}
		if (productCode.equals(RegisteredProductForesight.PRODUCT_CODE))
		{
			return true;
		}

		return false;
	}

	public DbType getDbType() throws PssInternalException
	{

		// The dbms-type parameter text is resolved to a DbType by name through FactoryDbType.
		String dbTpString = getParameters().getParameterValue(PARAMETER_DBMS_TYPE, true);
		return new FactoryDbType().getByName(dbTpString);

	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		// Starts from the base class entries and appends five framework entries in this fixed
		// order, each bound to this process.
		CollectionEntries res = super.getCollectionEntries();

		res.addEntry(new EntryI3fpSupportMatrix(this));
		res.addEntry(new EntryFrameworkSyntax(this));
		res.addEntry(new EntryFrameworkUninstallInstances(this));
		res.addEntry(new EntryFrameworkPermissionsCheck(this));
		res.addEntry(new EntryFrameworkUninstallMain(this));

		return res;
	}

	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
		// Returns null to declare no prerequisite processes for the framework.
		return null;
	}

	@Override
	protected void loadSelfParameters(LoadPasswords passwordLoader, boolean blockByServerVersion) throws PssInternalException
	{
		// Base parameters are loaded first so that the server value set below replaces any
		// PARAMETER_SERVER_I3FP value the base load produced.
		super.loadSelfParameters(passwordLoader, blockByServerVersion);

		// Looks up the installed focal infrastructure installation through this process's proxy
		// and keeps its server name.
		String server = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallation(this.getProxy()).getServer().getName();

		// Stores the name under the key that getComponents later passes to the component factory.
		this.getParameters().setParameter(PARAMETER_SERVER_I3FP, server);
	}

	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException
	{
		ComponentsInstallations res = new ComponentsInstallations();
		FactoryComponentInstallation cf = new FactoryComponentInstallation();
		// Produces the single mandatory focal infrastructure component, identified through the
		// PARAMETER_SERVER_I3FP key filled by loadSelfParameters.
		ComponentInstallation i3fp = cf.produceMandatoryUnique(this, RegisteredProductInfrastructure.TYPE_FOCAL, PARAMETER_SERVER_I3FP);

		// Turns off the commit installer for the focal component only; components added afterwards
		// are not touched by this call.
		i3fp.setAddCommitInstaller(false);
		
		// The focal component is always added first, before any uninstall-only components.
		res.addComponentInstallation(i3fp);
		
		// Only when uninstalling, each installation of type INSTALLATION_BA found through the
		// proxy gets its own TYPE_BA component on that installation's server; two such
		// installations on two servers add two components, and none found adds nothing.
		if (this.getMode().equals(FactorySetupMode.UNINSTALL))
		{
			for (DbInstallation ba : DbInstallations.loadByProxyAndType(this.getProxy(), RegisteredProductInfrastructure.INSTALLATION_BA, true))
			{
				res.addComponentInstallation(new ComponentInstallation(RegisteredProductInfrastructure.TYPE_BA, ba.getServer()));
			}
		}

		
		
		return res;
	}
	
	@Override
	protected Installers getSelfInstallers() throws PssInternalException
	
	{
		// Keeps the base installers and appends orphan focal cleanup last, so it runs after them
		// if installers run in list order.
		Installers res = super.getSelfInstallers();
		res.addInstaller(new InstallerCleanOrphanIndepthFocals(this));
		return res;
	}
}
