/*
 * Tells the setup framework how to install PW. It picks the package specifier by component type
 * and, for framework processes only, lists the collection entries and loads server and DBMS
 * parameters. It also builds the optional PW focal component. The keys "pw-server-machine-name"
 * and "install-pw" are used in getCollectionEntries, loadParameters and getComponents, so the
 * entries, parameters and component refer to the same settings. getInstallers sends each process
 * kind to its own builder.
 */
package com.sydalia.pw.setup.components;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.InstallerIndepthIntegration;
import com.sydalia.infra.setup.core.parameter.ParametersLoader;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.entries.EntryPwDbVerify;
import com.sydalia.pw.setup.components.entries.EntryPwDbmsServiceName;
import com.sydalia.pw.setup.components.entries.EntryPwFocalServer;
import com.sydalia.pw.setup.components.entries.EntryPwFrameworkLogic;
import com.sydalia.pw.setup.components.entries.EntryPwInstall;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexLargeExtentSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexLargeInitialSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexLargeName;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexLargeUniformSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexMediumExtentSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexMediumInitialSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexMediumName;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexMediumUniformSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexSmallExtentSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexSmallInitialSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexSmallName;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexSmallUniformSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceLargeExtentSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceLargeInitialSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceLargeName;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceLargeUniformSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceMediumExtentSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceMediumInitialSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceMediumName;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceMediumUniformSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceSmallExtentSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceSmallInitialSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceSmallName;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceSmallUniformSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceStsExtentSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceStsInitialSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceStsName;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceStsUniformSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTempTablespaceFile;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTempTablespaceName;
import com.sydalia.pw.setup.components.entries.EntryPwSqlOnWindows;
import com.sydalia.pw.setup.components.entries.EntryPwSqlServerFileGroups;
import com.sydalia.pw.setup.components.entries.EntryPwSqlServerUseWinAuthentication;
import com.sydalia.pw.setup.components.entries.EntryPwSupportMatrix;
import com.sydalia.pw.setup.components.files.PackagesSpecifierPwForBa;
import com.sydalia.pw.setup.components.files.PackagesSpecifierPwForI3fp;
import com.sydalia.pw.setup.components.installers.InstallerInstanceConnectionPw;
import com.sydalia.shared.exception.PssInternalException;

public class ProductSetupHandlerPw extends ProductSetupHandler {
		
		
		/**
		 * Matches the component type against the infrastructure BA and focal types, not against
		 * the PW focal type, and chooses a PW package specifier for each.
		 */
		public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws PssInternalException {
			if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA)) {
				return new PackagesSpecifierPwForBa();
			}
			else if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL)) {
				return new PackagesSpecifierPwForI3fp();		
			}
			// Any other component type gets no specifier, so callers must allow for null here.
			return null;
			}
	
	
	@Override
	public CollectionEntries getCollectionEntries(SetupProcess process) throws PssInternalException 
	{
		CollectionEntries result = new CollectionEntries();
		// Non-framework processes fall through and get an empty collection rather than null.
		if (process instanceof SetupProcessFramework) 
		{
			result.addEntry(new EntryPwInstall(process));
			result.addEntry(new EntryPwFrameworkLogic(process));
			result.addEntry(new EntryPwSqlOnWindows(process));
			result.addEntry(new EntryPwDbVerify(process));
			result.addEntry(new EntryPwFocalServer(process));			
			result.addEntry(new EntryPwDbmsServiceName(process));
			result.addEntry(new EntryPwSupportMatrix(process));
			// Adds the shared server entries for the PW machine name and install flag, the same
			// keys that loadParameters reads back.
			result.addEntries(SetupProcessServer.getCollectionEntries(process,"pw-server-machine-name","install-pw"));
			
			//Oracle
			result.addEntry(new EntryPwOracleIndexLargeName(process));
			// Each index and tablespace size class gets four entries, in the same order: name,
			// extent size, initial size and uniform size. The classes are index large, medium and
			// small, then tablespace large, medium, small and Sts, and a temp tablespace name and
			// file follow.
			result.addEntry(new EntryPwOracleIndexLargeExtentSize(process));
			result.addEntry(new EntryPwOracleIndexLargeInitialSize(process));
			result.addEntry(new EntryPwOracleIndexLargeUniformSize(process));
			
			result.addEntry(new EntryPwOracleIndexMediumName(process));
			result.addEntry(new EntryPwOracleIndexMediumExtentSize(process));
			result.addEntry(new EntryPwOracleIndexMediumInitialSize(process));
			result.addEntry(new EntryPwOracleIndexMediumUniformSize(process));
			
			result.addEntry(new EntryPwOracleIndexSmallName(process));
			result.addEntry(new EntryPwOracleIndexSmallExtentSize(process));
			result.addEntry(new EntryPwOracleIndexSmallInitialSize(process));
			result.addEntry(new EntryPwOracleIndexSmallUniformSize(process));

			result.addEntry(new EntryPwOracleTablespaceLargeName(process));
			result.addEntry(new EntryPwOracleTablespaceLargeExtentSize(process));
			result.addEntry(new EntryPwOracleTablespaceLargeInitialSize(process));
			result.addEntry(new EntryPwOracleTablespaceLargeUniformSize(process));
			
			result.addEntry(new EntryPwOracleTablespaceMediumName(process));
			result.addEntry(new EntryPwOracleTablespaceMediumExtentSize(process));
			result.addEntry(new EntryPwOracleTablespaceMediumInitialSize(process));
			result.addEntry(new EntryPwOracleTablespaceMediumUniformSize(process));
			
			result.addEntry(new EntryPwOracleTablespaceSmallName(process));
			result.addEntry(new EntryPwOracleTablespaceSmallExtentSize(process));
			result.addEntry(new EntryPwOracleTablespaceSmallInitialSize(process));
			result.addEntry(new EntryPwOracleTablespaceSmallUniformSize(process));
			
			result.addEntry(new EntryPwOracleTablespaceStsName(process));
			result.addEntry(new EntryPwOracleTablespaceStsExtentSize(process));
			result.addEntry(new EntryPwOracleTablespaceStsInitialSize(process));
			result.addEntry(new EntryPwOracleTablespaceStsUniformSize(process));
			
			result.addEntry(new EntryPwOracleTempTablespaceName(process));
			result.addEntry(new EntryPwOracleTempTablespaceFile(process));
			
			//SqlServer
			result.addEntry(new EntryPwSqlServerFileGroups(process));
			// SQL Server gets only a file-groups entry and a Windows-authentication choice, unlike
			// the Oracle sizing above.
			result.addEntry(new EntryPwSqlServerUseWinAuthentication(process));
		}
		return result;
	}
	
	@Override
	public void loadParameters(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException 
	{
		// Parameters are loaded only for framework processes; other processes leave this a no-op.
		if (process instanceof SetupProcessFramework) 
		{
			// Loads the server-name and install-flag parameters for the PW focal type, and reports
			// whether loading succeeded.
			boolean isOk = new ParametersLoader(process).loadServerAndExistParameter(RegisteredProductPw.TYPE_FOCAL,"install-pw","pw-server-machine-name");
			// When that load does not succeed, the DBMS parameters are skipped entirely and no
			// exception is raised here.
			if (isOk) 
			{
				DbmsParameters dbmsParameters = new DbmsParameters(process);
				dbmsParameters.loadParameters(process,loadPasswords);
			}
		}
	}
			
	
	/**
	 * Framework processes yield one optional unique PW focal component, built from the same server
	 * and install keys; any other process gets an empty collection.
	 */
	public ComponentsInstallations getComponents(SetupProcess process) throws PssInternalException 
	{
		ComponentsInstallations componentsInstallations = new ComponentsInstallations();
        if (process instanceof SetupProcessFramework) 
        {
        	FactoryComponentInstallation factory = new FactoryComponentInstallation();
        	ComponentInstallation pwfpinstInst = factory.produceOptionalUnique(process,RegisteredProductPw.TYPE_FOCAL,"pw-server-machine-name","install-pw");
        	componentsInstallations.addComponentInstallation(pwfpinstInst);
        }
		return componentsInstallations;
	}
		

		public Installers getInstallers(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException {
			// Checks the process kinds in order: framework, then in-depth focal, then app tier. A
			// process of any other kind gets null rather than an empty Installers.
			if (process instanceof SetupProcessFramework) return getInstallersForFramework(process,componentInstallation);
			else if (process instanceof SetupProcessIndepthFocal) return getInstallersForIndepth(process,componentInstallation);
			else if (process instanceof SetupProcessAppTier) return getInstallersForAppTier(process,componentInstallation);
			return null;
		}
		
	/**
	 * App tier always gets exactly one instance-connection installer, whatever the component
	 * installation is.
	 */
	private Installers getInstallersForAppTier(SetupProcess process, ComponentInstallation componentInstallation)
			throws PssInternalException {
			Installers installers = new Installers();
			installers.addInstaller(new InstallerInstanceConnectionPw(process));
			return installers;
		}


	/**
	 * Each component type that matches the Foresight, Alerts or Insight focal type adds an
	 * in-depth integration installer for PW, keyed by that product's install flag. A component
	 * matching none of them yields an empty Installers, not null.
	 */
	private Installers getInstallersForFramework(SetupProcess process, ComponentInstallation componentInstallation)
			throws PssInternalException {
				Installers installers = new Installers();
		        //in depth integration
		        if (componentInstallation.getComponentInstallationType().equals(RegisteredProductForesight.TYPE_FOCAL)) 
		        	installers.addInstaller(new InstallerIndepthIntegration(process, componentInstallation, RegisteredProductPw.PRODUCT_CODE,"install-foresight"));
		        // Separate if statements, not else-if, so every matching comparison adds its own
		        // installer.
		        if (componentInstallation.getComponentInstallationType().equals(RegisteredProductAlertsFocal.TYPE_FOCAL)) 
		        	installers.addInstaller(new InstallerIndepthIntegration(process, componentInstallation, RegisteredProductPw.PRODUCT_CODE,"install-alerts"));
		        if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInsight.TYPE_FOCAL)) 
		        	installers.addInstaller(new InstallerIndepthIntegration(process, componentInstallation, RegisteredProductPw.PRODUCT_CODE, "install-insight"));
		        return installers;
		}
		
		public SetupProcesses reportSetupProcesses() throws PssInternalException 
		{
			// Always returns null, so callers get no setup-process report from this handler.
			return null;
		}
				
		private Installers getInstallersForIndepth(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException {
	        // Only components whose installation code is FOCAL take part in in-depth integration;
	        // others return null, not an empty set.
	        if (!componentInstallation.getComponentInstallationType().getInstallationCode().equals(InstallationCode.FOCAL)) return null;
	        Installers installers = new Installers();
	        
	        boolean isInstall = true;
	        // The mode decides the direction: an uninstall mode makes isInstall false, and any
	        // other mode keeps it true.
	        if (process.getMode() instanceof SetupModeUninstall) isInstall = false;
	        
	        // Uses the overload taking an install/uninstall boolean instead of an install-flag
	        // key, unlike the framework builder.
	        installers.addInstaller(new InstallerIndepthIntegration(process, componentInstallation, RegisteredProductPw.PRODUCT_CODE,isInstall));
	        return installers;
		}
	
}
