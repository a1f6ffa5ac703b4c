/*
 * Runs the external scripts that create, upgrade, remove and prepare the PW database schema. An
 * instance is built per component installation. Its constructor reads whether the schema is
 * handled manually, writes that flag to the registry for framework processes, and picks install or
 * uninstall from the installation mode. doWork then copies the DDML files and runs the install
 * script, or runs the uninstall and action-items scripts. The static upgrade path builds a dummy
 * install process for a proxy and shares runSchemaScript with the instance path, which assembles
 * the script input and invokes a ScriptInstallation.
 */
package com.sydalia.pw.setup.components.utils;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.update.core.api.UpdateClassUtilities;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

/**
 * PW - create schema script handlers
 */
public class SchemaInstallScript {

	// message codes that group together an external script that
	// needs to be run and a message to explain this action to end-user
	public static final String MSGCODE_UPGRADE="pw-upgrade-schema";
	public static final String MSGCODE_INSTALL="pw-install-schema";
	public static final String MSGCODE_INSTALL_MANUAL="pw-install-schema-manual";
	public static final String MSGCODE_UNINSTALL="pw-uninstall-schema";
	
	// path to folder with ddml files
	public static final String FOLDER_DDMLS = "./products/dbms/files/tables_definition/";
	public static final String FOLDER_TMP = "./products/dbms/files/tmp/";

	// registry value holding the manual schema flag
	public static final String MANUAL_FOCALS_PATH="/registry/products/infrastructure/setup/manual-schema-settings/manual-focals";

	// install schema time estimation
	private static final int TIME_SCHEMA = 60;
	private static final int TIME_ACTION_ITEMS = 10;

	private boolean m_manualFocals; // are we in manual schema scenario?

	private SetupProcess m_process;
	private String m_schemaCode;
	private DbmsParameters m_dbmsParameters;

	// will this script install the schema in this execution?
	private boolean m_runInstall;

	// will this script uninstall the schema in this execution?
	private boolean m_runUninstall;

	private ComponentInstallation m_installation;

	public SchemaInstallScript(SetupProcess process, ProductCode productCode, ComponentInstallation installation) throws PssInternalException {
		m_process=process;
		m_dbmsParameters=new DbmsParameters(m_process);
		m_schemaCode=productCode.getCode();

		// Sets m_manualFocals, which getTimeEstimation and doWork read later.
		updateManualSchemaModeInRegistry();

		m_runInstall=false;
		m_runUninstall=false;
		m_installation=installation;

		// A mode that is neither uninstall nor install leaves both flags false, so doWork runs
		// nothing unless a setter changes them.
		if (m_installation.getMode() instanceof SetupModeUninstall) {
			m_runUninstall=true;
		}else if (m_installation.getMode() instanceof SetupModeInstall) {
			m_runInstall=true;
		}
	}

	private void updateManualSchemaModeInRegistry() throws PssInternalException {
		// update registry for manual/automatic schema
		m_manualFocals=isManualSchemaMode(m_process,m_process.getProxy());
		// Other process kinds read the flag but do not write it back.
		if (m_process instanceof SetupProcessFramework) {
			RegistryWrapper.setValue(MANUAL_FOCALS_PATH, m_manualFocals, m_process);
		}
		
	}

	public static boolean isManualSchemaEnabledInRegistry(DbProxy proxy) throws PssInternalException {
		final boolean value = QuickRegistry.getValueBoolean(MANUAL_FOCALS_PATH, proxy);
		
		return value;
	}

	/**
	 * Resolution order: a framework process whose "manual-schema" parameter gives a non-null value
	 * decides directly. A null process, any other process kind or a null parameter value falls
	 * back to the registry flag read through the proxy.
	 */
	public static boolean isManualSchemaMode(SetupProcess process, DbProxy proxy) throws PssInternalException {
		if (process!=null){
			if (process instanceof SetupProcessFramework){
				Boolean manual=process.getParameters().getParameterValueAsBoolean("manual-schema",false);
				if (manual!=null){
					return manual.booleanValue();
				}
			}
		}
		
		return isManualSchemaEnabledInRegistry(proxy);
	}

	/**
	 * Changing the code alters the product written into the script input and whether a manual
	 * install runs, because in manual mode only the PW code gets the semi-manual script.
	 */
	protected void setSchemaCode(String code) {
		m_schemaCode = code;	
	}


	/**
	 * Overrides the flag derived from the installation mode; getTimeEstimation and doWork both
	 * read it, so set it before calling either.
	 */
	public void setRunInstall(boolean flag){
		m_runInstall=flag;
	}

	protected void setRunUninstall(boolean flag){
		m_runUninstall=flag;
	}

	/**
	 * Sums expected seconds for the scripts doWork runs. Install adds 5 plus TIME_SCHEMA, giving
	 * 65, and uninstall adds TIME_SCHEMA plus TIME_ACTION_ITEMS, giving 70; with both flags set
	 * the total is 135.
	 */
	public int getTimeEstimation() {
		int time=0;
		if (m_manualFocals) {
			time=0;
		}
		
		if (m_runInstall) {
			time+=5;
			time+=TIME_SCHEMA;
		}
		
		if (m_runUninstall) {
			time+=TIME_SCHEMA;
			time+=TIME_ACTION_ITEMS;
		}
		
		return time;
	}

	public void doWork() throws PssInternalException {
		if (m_process.getParameters().getParameterValueAsBooleanWithDefault("component-still-active",false)){
			// the component is still active: leave its schema untouched
			return;
		}

		if (m_runInstall) {
			// copy the ddml files locally before creating the schema
			moveDdmlFiles();

			// In manual mode only the PW product code runs the semi-manual script, so other codes
			// copy the DDML files but run no install script.
			if (m_manualFocals) {
					if (RegisteredProductPw.PRODUCT_CODE.equals(m_schemaCode)) {
						doWork (MSGCODE_INSTALL_MANUAL, TIME_SCHEMA,false); // semi-manual
					}
				}else {
				doWork (MSGCODE_INSTALL, TIME_SCHEMA,false);
			}
		}

		if (m_runUninstall) {
			// Uninstall runs two scripts in this order: schema removal, then the action-items
			// service with simulateEnd set to true.
			doWork (MSGCODE_UNINSTALL,TIME_SCHEMA,false);
			doWork("pw-uninstall-schema-action-items", TIME_ACTION_ITEMS,true);
		}
	}

	/**
	 * Instance scripts pass no DDML folders and no server, so runSchemaScript targets the PW
	 * server taken from the DBMS parameters.
	 */
	private void doWork(String serviceId,int progress,boolean simulateEnd) throws PssInternalException {
		runSchemaScript(m_process, m_dbmsParameters, progress, m_installation, serviceId, simulateEnd, m_schemaCode,null,null,null);
	}

	/**
	 * Short form that targets the default PW server (null) with simulateEnd false.
	 */
	public static void runSchemaScriptUpgrade(DbProxy dbProxy, String productCode,String oldDdmlFolder,String newDdmlFolder) throws PssInternalException{
		runSchemaScriptUpgrade(dbProxy, productCode, oldDdmlFolder, newDdmlFolder, null, false);
	}

	/**
	 * Runs the upgrade script on the given server; a null server means the PW server of the
	 * proxy.
	 */
	public static void runSchemaScriptUpgrade(DbProxy dbProxy, String productCode,String oldDdmlFolder,String newDdmlFolder, DbServer server, boolean simulateEnd) throws PssInternalException{
		// The dummy process is put in install mode and given the proxy id as "detected-proxy-id"
		// before DbmsParameters reads it.
		SetupProcessDummy process=new SetupProcessDummy(null);
		process.setMode(FactorySetupMode.INSTALL);
		process.getParameters().setParameter("detected-proxy-id", dbProxy.getId());
		DbmsParameters parameters=new DbmsParameters(process);

		// No component installation is attached (null), and the expected time is 0 seconds.
		runSchemaScript(process, parameters,0,null,MSGCODE_UPGRADE, simulateEnd, productCode, oldDdmlFolder, newDdmlFolder, server);
	}


	private static void runSchemaScript(SetupProcess process, DbmsParameters dbmsParameters, int progress, ComponentInstallation installation, String serviceId,boolean simulateEnd,String productCode,String oldDdmlFolder,String newDdmlFolder,DbServer server) throws PssInternalException{	

		ScriptInput scriptInput=getScriptInput(process, dbmsParameters, productCode, oldDdmlFolder, newDdmlFolder);
		
		// A server given by the caller takes precedence; otherwise the PW server from the DBMS
		// parameters is the target.
		ScriptInstallation script = new ScriptInstallation(process, serviceId, scriptInput, server != null ? server : dbmsParameters.getPwServer());
		script.setExpectedTimeSeconds(progress);
		script.setComponentInstallation(installation);

		// Upgrade scripts always use the old stdout format. Other scripts use it only when the
		// schema is not manual, a check made again here from the process and registry because this
		// method is static.
		if(MSGCODE_UPGRADE.equals(serviceId))
		{
		    script.setOldStdoutFormat(true, simulateEnd);
		}
		else if (isManualSchemaMode(process,process.getProxy()) == false) // automatic schema runs use the old stdout format
		{
			 script.setOldStdoutFormat(true, simulateEnd);
		}

		script.invoke();
	}

	private static ScriptInput getScriptInput(SetupProcess process, DbmsParameters dbmsParameters,String productCode,String oldDdmlFolder,String newDdmlFolder) throws PssInternalException {
		ScriptInput scriptInput=new ScriptInput();
		scriptInput.addLine("product", productCode);
		
		boolean parametersInRequest=false;
		// Request parameters count only for the PW product code; for any other code
		// parametersInRequest stays false.
		if ((RegisteredProductPw.PRODUCT_CODE.equals(productCode))&&(DbmsParameters.parametersInRequest(process))){
			// DBA parameters were supplied in the request
			parametersInRequest=true;
		}
		
		dbmsParameters.addParametersForScript(scriptInput,parametersInRequest,false);
		updateScriptInput(scriptInput, oldDdmlFolder, newDdmlFolder);
		return scriptInput;
	}



	public static void updateScriptInput(ScriptInput scriptinput, String oldDdmlFolder, String newDdmlFolder) throws PssInternalException {
	
		// Folder lines are added only when an old folder is given; the new folder then goes in
		// too, and both pass through getDdmlsCopyFolder first.
		if (oldDdmlFolder != null) {
			scriptinput.addLine("old-ddmls-folder", UpdateClassUtilities.getDdmlsCopyFolder(oldDdmlFolder));
			scriptinput.addLine("new-ddmls-folder", UpdateClassUtilities.getDdmlsCopyFolder(newDdmlFolder));		
		}
	}
	
    private void moveDdmlFiles() throws PssInternalException {
    	moveDdmlFiles(m_dbmsParameters,m_schemaCode,m_process);
    }
    /**
     * Runs the "in-move-ddml-file" service on the PW server with only the dbms code and the
     * product code as input. Auto input is turned off, and unlike the schema scripts no DBMS
     * parameter lines are added.
     */
    public static void moveDdmlFiles(DbmsParameters dbmsParameters, String productCode, SetupProcess process) throws PssInternalException {

    	ScriptInput scriptInput=new ScriptInput();
    	scriptInput.setAutoInput(false);
    	scriptInput.addLine("dbms", dbmsParameters.getDbmsType().getCode());
    	scriptInput.addLine("productCode",productCode);
    	
    	ScriptInstallation script = new ScriptInstallation(process, "in-move-ddml-file", scriptInput, dbmsParameters.getPwServer());
    	script.setOldStdoutFormat(true, false);

    	script.invoke();
    }

}
