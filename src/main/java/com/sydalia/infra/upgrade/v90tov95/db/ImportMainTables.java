/*
 * Imports the old PS_ tables one at a time by giving each table name to ImportMainTable and
 * calling its doWork. doWork first runs a batch of tables that need no custom statements, then a
 * fixed sequence of tables whose custom select renames, defaults or filters columns, sometimes
 * with a matching delete. Many of these selects join PS_INTI_TRANSLATED_ID to turn an old ID into
 * INTI_PROXY_ID and INTI_INPX_ID values, stored in *_TID and *_INPX_ID columns. Licenses take
 * their own path: rows are read through OldMainResultSetQuery and written as DbLicense objects
 * after MN_INLC_LICENSE is emptied. Nothing here catches PssInternalException, so a failure stops
 * the run and every later table is left unimported.
 */
package com.sydalia.infra.upgrade.v90tov95.db;

import com.sydalia.infra.db.DbLicense;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.upgrade.v90tov95.UpgradeScriptV95;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.exception.PssInternalException;

public class ImportMainTables {
	
	/**
	 * Simple tables run before complex ones and nothing is retried, so an exception from any table
	 * skips every table after it.
	 */
	public void doWork() throws PssInternalException{
		importSimpleTables();
		importComplexTables();
	}
	
	/**
	 * Runs each custom import in a fixed order; the instance and installation imports read
	 * PS_INTI_TRANSLATED_ID through joins before importTranslationTable copies the remaining
	 * translation types.
	 */
	private void importComplexTables() throws PssInternalException{
		importInstanceTable();
		importEnvironmentTable();	 
		importApptierTable();
		importApptiersConnectionTable();	
		importInstanceApptierTable();
		importInstanceDependencyTable();
		importInstallationTable();	
		importInstanceInstallationTable();
		importApplicationTable();
		importTechnologyTypeTable();
		importCorrelationTypeTable();
		importTechnologyTable();
		importProductTable();
		importInstallationTypeTable();
		importProductInstallTypeTable();
		importServerMachineTable();
		importRolesPermissionsTable();
		importLicenseTable();
		importTranslationTable();
		importDownTimeRuleTable();
		importGroupRulesTable();
	}
	
	/**
	 * None of these tables gets a custom select or delete, so ImportMainTable works from the table
	 * name alone.
	 */
	private void importSimpleTables() throws PssInternalException{
		new ImportMainTable("PS_INUI_UPDATE").doWork();
		new ImportMainTable("PS_INRU_REQUIRED_UPDATE").doWork();
		new ImportMainTable("PS_INUT_UPDATE_ITEM").doWork();
		new ImportMainTable("PS_INGD_GROUPS_DEFS").doWork();
		new ImportMainTable("PS_INAD_SLA_DEFS").doWork();
		new ImportMainTable("PS_INAR_SLA_RULES").doWork();
		new ImportMainTable("PS_INLD_LOCATION_DEFS").doWork();
		new ImportMainTable("PS_INLR_LOCATION_RULES").doWork();
		new ImportMainTable("PS_INPX_PROXY").doWork();
		new ImportMainTable("PS_INTA_TAC_APPLICATION").doWork();
		new ImportMainTable("PS_INCL_CLUSTER").doWork();
		new ImportMainTable("PS_INCS_CLUSTER_SERVER").doWork();
		new ImportMainTable("PS_INDC_DOWNTIME_CALENDAR").doWork();
		new ImportMainTable("PS_INVD_SLA_AVL_DEFS").doWork();
		new ImportMainTable("PS_INLS_LICENSE_INSTALLATION").doWork();
		new ImportMainTable("PS_INLV_LIMIT_VIOLATION").doWork();
		new ImportMainTable("PS_INFF_INFORMER_FAILURES").doWork();
		new ImportMainTable("PS_INIS_I3_SYSTEM").doWork();
		new ImportMainTable("PS_INPE_PERMISSIONS").doWork();
		new ImportMainTable("PS_INOP_OPERATIONS").doWork();
		new ImportMainTable("PS_INRO_ROLES").doWork();
		new ImportMainTable("PS_INUS_USERS").doWork();
		new ImportMainTable("PS_INUR_USERS_ROLES").doWork();
		new ImportMainTable("PS_INDP_DASHBOARD_PROCESSES").doWork();
		new ImportMainTable("PS_INSQ_SEQUENCE").doWork();
	}
	
	private void importInstallationTable() throws PssInternalException{
		
		ImportMainTable tableToUpdate = new ImportMainTable("PS_INLL_INSTALLATION");
		
		// Both inner joins require a non-deleted DbInstallation translation, one for INLL_ID and
		// one for INLL_FP_ID, so an installation missing either is left out. INLL_INPX_ID comes
		// from the row's own translation, and distinct drops repeated identical rows.
		tableToUpdate.setSelectStmt("select distinct "+
				"INLL_ID," +
				"TR.INTI_PROXY_ID as INLL_TID," +
				"INLL_INIT_CODE, "+
                " INLL_INPR_CODE,"+
                "INLL_INSM_ID,"+
                "INLL_STATUS,"+
                "INLL_ERRORS,"+
                "INLL_ENABLED, "+
                " INLL_VERSION,"+
                "INLL_FP_ID,"+
                "FP.INTI_PROXY_ID as INLL_FP_TID, "+
                "TR.INTI_INPX_ID as INLL_INPX_ID,"+
                "INLL_VENDOR,"+
                "INLL_MONITORED, "+
                " INLL_CREATE_TIME,"+
                "INLL_UPDATE_TIME,"+
                "INLL_DELETED "+
                " from PS_INLL_INSTALLATION " +
                " join PS_INTI_TRANSLATED_ID TR " +
                "on TR.INTI_TYPE = 'DbInstallation' and " +
                " INLL_ID = TR.INTI_MAIN_ID and TR.INTI_DELETED = 'F' "+
                " join PS_INTI_TRANSLATED_ID FP on FP.INTI_TYPE = 'DbInstallation'" +
                " and "+
                " INLL_FP_ID = FP.INTI_MAIN_ID and FP.INTI_DELETED = 'F' ");
		
		tableToUpdate.doWork();
	}
	
	private void importInstanceInstallationTable() throws PssInternalException{
		ImportMainTable tableToUpdate = new ImportMainTable("PS_INIC_INST_CONNECTION");
		
		// Unlike the installation import, these joins do not check INTI_DELETED, so deleted
		// translations also match; INIC_INPX_ID is taken from the instance side.
		tableToUpdate.setSelectStmt("select distinct "+
                "INIC_INCE_ID, " +
                "INSTANCE.INTI_PROXY_ID as INIC_INCE_TID, " +
                " INIC_INLL_ID,"+
                "INSTALLATION.INTI_PROXY_ID as INIC_INLL_TID, "+
                "INSTANCE.INTI_INPX_ID as INIC_INPX_ID , "+
                "INIC_ENABLED,"+
                "INIC_CREATE_TIME,"+
                "INIC_UPDATE_TIME,"+
                "INIC_DELETED from PS_INIC_INST_CONNECTION "+
                "join PS_INTI_TRANSLATED_ID INSTALLATION  "+
                "on INIC_INLL_ID = INSTALLATION.INTI_MAIN_ID "+
                "and INSTALLATION.INTI_TYPE = 'DbInstallation'  "+
                "join PS_INTI_TRANSLATED_ID INSTANCE "+
                "on INIC_INCE_ID = INSTANCE.INTI_MAIN_ID  " +
                "and INSTANCE.INTI_TYPE = 'DbInstance'");
		
		tableToUpdate.doWork();
	}
	/**
	 * Rebuilds MN_INLC_LICENSE from the non-deleted PS_INLS_LICENSE rows only, so a rerun does not
	 * pile up old licenses.
	 */
	private void importLicenseTable() throws PssInternalException {
		UpgradeScriptV95.log("Importing license table ");
		OldMainResultSetQuery query = new OldMainResultSetQuery("select * from PS_INLS_LICENSE where INLS_DELETED = 'F'");
		// The delete sits inside the try, so the finally frees the open query even when the delete
		// or a row insert throws.
		try {
			// delete current data
			new I3DbFreeQuery("delete from MN_INLC_LICENSE").free();
			Parameters row;
			// getNextRow returns null once the rows run out; an empty source leaves
			// MN_INLC_LICENSE empty after the delete.
			while((row = query.getNextRow()) != null) {
				addLicenseRow(row);
			}
		} finally {
			query.free();
		}
	}

	/**
	 * Builds one DbLicense from a source row; the expiration and from dates are parsed through
	 * DbField into long times before being set.
	 */
	private void addLicenseRow(Parameters row) throws PssInternalException {
		String server = row.getParameterValue("INLS_SERVER_NAME", true);
		String product = row.getParameterValue("INLS_INPR_CODE", true);
		String installation = row.getParameterValue("INLS_INIT_CODE", true);
		String agentDetailsEncrypted = row.getParameterValue("INLS_INLR_ENCRYPTED", true);
		String feature = row.getParameterValue("INLS_INLT_CODE", true);
		String featureEncrypted = row.getParameterValue("INLS_INLF_ENCRYPTED", true);
		long expirationDate = (new DbField(row.getParameterValue("INLS_EXPIRATION_DATE", true))).getTime();
		long fromDate = (new DbField(row.getParameterValue("INLS_FROM_DATE", true))).getTime();
		
		DbLicense license = new DbLicense();
		license.setAgentDetailsEncrypted(agentDetailsEncrypted);
		license.setExpirationDate(expirationDate);
		license.setFeature(feature);
		license.setFeatureEncrypted(featureEncrypted);
		license.setFromDate(fromDate);
		license.setInstallation(installation);
		license.setProduct(product);
		license.setServer(server);
		// A license identical to one already stored is skipped, so duplicate source rows end up as
		// a single stored license.
		if (license.existsIdentical()) {
			return;
		}
		license.add();
	}
	private void importApplicationTable() throws PssInternalException{
		ImportMainTable tableToUpdate = new ImportMainTable("PS_INAN_APPLICATION");
		
		// casewhen swaps an empty code or name for a single space, e.g. INAN_CODE '' is read as '
		// ', while any other value passes unchanged.
		tableToUpdate.setSelectStmt("select "+
                " casewhen(INAN_CODE ='',' ',INAN_CODE) INAN_CODE, "+
                " casewhen(INAN_NAME ='',' ',INAN_NAME) INAN_NAME "+
                " from PS_INAN_APPLICATION");
		
		tableToUpdate.doWork();
	}
	
	private void importInstanceDependencyTable() throws PssInternalException{
		// Both instance IDs of a dependency need a translation row, since the joins are inner.
		// Neither join checks INTI_TYPE or INTI_DELETED, and the proxy ID comes from the major
		// instance.
		String sql = "select distinct "+
                "INID_MAJOR_INCE_ID,"+
                "MAJOR.INTI_PROXY_ID as INID_MAJOR_INCE_TID, "+
                "INID_MINOR_INCE_ID,"  +
                "MINOR.INTI_PROXY_ID as INID_MINOR_INCE_TID ,"  +
                "MAJOR.INTI_INPX_ID as INID_INPX_ID, "+
                "INID_CREATE_TIME,"+
                "INID_UPDATE_TIME,"+
                "INID_DELETED "+
                "from PS_INID_INSTANCE_DEPENDENCY "+
                "join PS_INTI_TRANSLATED_ID MAJOR "+
                " on INID_MAJOR_INCE_ID = MAJOR.INTI_MAIN_ID "+
                "join PS_INTI_TRANSLATED_ID MINOR "+
                "on INID_MINOR_INCE_ID = MINOR.INTI_MAIN_ID";
		
		ImportMainTable tableToUpdate = new ImportMainTable("PS_INID_INSTANCE_DEPENDENCY");
		tableToUpdate.setSelectStmt(sql);
		tableToUpdate.doWork();
	}
	
	private void importInstanceTable() throws PssInternalException{
		
		// Every translation row whose main ID equals INCE_ID joins, whatever its type or deleted
		// flag. distinct collapses exact duplicates, but an instance with two different proxy IDs
		// still yields two rows.
		String sql = "select distinct "+
                "INCE_ID,"+
                "INTI_PROXY_ID as INCE_TID," +
                "INTI_INPX_ID as INCE_INPX_ID, "+
                "INCE_NAME,"+
                "INCE_INTE_CODE," +
                "INCE_INSM_ID,"+
                "INCE_INCL_ID, "+
                "INCE_INCL_INFO,"+
                "INCE_INAN_CODE,"+
                "INCE_CRITICALITY,"+
                "INCE_VENDOR, "+
                "INCE_FREE_TEXT1,"+
                "INCE_FREE_TEXT2,"+
                "INCE_FREE_TEXT3,"+
                "INCE_FREE_TEXT4, "+
                "INCE_CREATE_TIME,"+
                "INCE_UPDATE_TIME,"+
                "INCE_DELETED," +
                "INCE_ENABLED," +
                "INCE_MONITORED " +
                " from PS_INCE_INSTANCE "+
                "join PS_INTI_TRANSLATED_ID on INCE_ID = INTI_MAIN_ID";
		
		ImportMainTable tableToUpdate = new ImportMainTable("PS_INCE_INSTANCE");
		tableToUpdate.setSelectStmt(sql);
		tableToUpdate.doWork();
		
	}
	
	private void importEnvironmentTable() throws PssInternalException{
		
		ImportMainTable tableToUpdate = new ImportMainTable("PS_INEN_ENVIRONMENT");
		// Only environments with INEN_INUS_ID = -1 are taken. The old ID doubles as INEN_TID, and
		// INEN_INPP_ID is the constant 4 for every row.
		tableToUpdate.setSelectStmt("select INEN_ID,INEN_ID as INEN_TID,"+
                " INEN_INPX_ID, "+
                " INEN_NAME, "+
                "4 as INEN_INPP_ID,"+
                " INEN_INCT_CODE, "+
                " INEN_INTA_CODE, "+
                "INEN_FREE_TEXT1, "+
                "INEN_FREE_TEXT2,  "+
                "INEN_FREE_TEXT3, "+
                "INEN_FREE_TEXT4,  "+
                "INEN_FREE_TEXT5, "+
                "INEN_CREATE_TIME,  "+
                "INEN_UPDATE_TIME, " +
                "INEN_DELETED "+
                 " from PS_INEN_ENVIRONMENT where INEN_INUS_ID = -1");
		tableToUpdate.doWork();
	}
	
	private void importApptierTable() throws PssInternalException{
		
		ImportMainTable tableToUpdate = new ImportMainTable("PS_INAP_APP_TIER");
		
		// Tiers are kept only when their environment has INEN_INUS_ID = -1, the same filter as
		// importEnvironmentTable. Each tier keeps its own ID as TID and takes the environment's
		// proxy ID. INAP_ORIGINAL_INAA_ID is 410 when INAP_INTE_CODE is 'OS' and 0 otherwise, and
		// every tier starts at location 0,0.
		String sql = "select INAP_ID, INAP_ID as INAP_TID, " +
		" INAP_INEN_ID as INAP_INEN_TID, " +
				"INEN_INPX_ID as INAP_INPX_ID, " +
                "INAP_NAME, "+
                " INAP_INEN_ID, "+
                "casewhen(INAP_INTE_CODE='OS',410, 0) as INAP_ORIGINAL_INAA_ID, "+
                " INAP_INTE_CODE, "+
                "INAP_ORDER, "+
                "INAP_INTT_CODE, "+
                "INAP_FRONTEND_IND,  "+
                "INAP_TAC_ORDER, "+
                "INAP_SPR_ORDER,"+
                " INAP_INAN_CODE, "+
                " 0 as INAP_LOCATION_X,"+
                " 0 as INAP_LOCATION_Y,"+
                " INAP_CREATE_TIME,  "+
                "INAP_UPDATE_TIME, " +
                "INAP_DELETED "+
                " from PS_INAP_APP_TIER ,PS_INEN_ENVIRONMENT "+
                " where INAP_INEN_ID = INEN_ID and INEN_INUS_ID = -1";

		tableToUpdate.setSelectStmt(sql);
		tableToUpdate.doWork();
	}
	
	private void importApptiersConnectionTable() throws PssInternalException{
		ImportMainTable tableToUpdate = new ImportMainTable("PS_INAC_APP_TIERS_CONNECTION");
		// Consumer and producer IDs are copied unchanged into the TID columns. Only the consumer
		// tier's environment is checked against INEN_INUS_ID = -1, and it supplies the proxy ID.
		String sql = "select INAC_CONSUMER_APP_ID as INAC_CONSUMER_APP_ID, " +
		"INAC_CONSUMER_APP_ID as INAC_CONSUMER_APP_TID, " +
		"INAC_PRODUCER_APP_ID as INAC_PRODUCER_APP_ID, " +
		"INAC_PRODUCER_APP_ID as INAC_PRODUCER_APP_TID," +
		"INEN_INPX_ID as INAC_INPX_ID, " +
                "INAC_CREATE_TIME,"+
                "INAC_UPDATE_TIME,"+
                "INAC_DELETED "+
                " from PS_INAC_APP_TIERS_CONNECTION,PS_INAP_APP_TIER,PS_INEN_ENVIRONMENT "+
                " where INAC_CONSUMER_APP_ID = INAP_ID  " +
                "and INAP_INEN_ID = INEN_ID and INEN_INUS_ID = -1";

		tableToUpdate.setSelectStmt(sql);
		tableToUpdate.doWork();
	}
	
	private void importInstanceApptierTable() throws PssInternalException{
		
		ImportMainTable tableToUpdate = new ImportMainTable("PS_INII_INSTANCE_APPTIER");
		// The instance TID and proxy ID come from the translation joined on INII_INCE_ID, while
		// the tier ID is reused as its TID. Links whose tier lies outside an INEN_INUS_ID = -1
		// environment are dropped.
		tableToUpdate.setSelectStmt("select distinct " +
		"INII_INCE_ID," +
                " INTI_PROXY_ID as INII_INCE_TID," +
                " INII_INAP_ID, " +
                "INII_INAP_ID as INII_INAP_TID," +
                " INTI_INPX_ID as INII_INPX_ID,"+
                "INII_CREATE_TIME,"+
                " INII_UPDATE_TIME,"+
                "INII_DELETED "+
                " from PS_INII_INSTANCE_APPTIER "+
                " join PS_INAP_APP_TIER on INII_INAP_ID = INAP_ID "+
                " join PS_INEN_ENVIRONMENT on INAP_INEN_ID = INEN_ID and INEN_INUS_ID = -1 "+
                " join PS_INTI_TRANSLATED_ID " +
                "on INII_INCE_ID = INTI_MAIN_ID");
		tableToUpdate.doWork();
	}
	
	
	
	
	
	private void importRolesPermissionsTable() throws PssInternalException{
		ImportMainTable tableToUpdate = new ImportMainTable("PS_INRP_ROLES_PERMISSIONS");
		
		// Drops rows with permission 101 and operation 152 whose context does not fit the LIKE
		// pattern. In the pattern % matches any text and '.' and '*' match themselves, so a
		// context such as 'a.*.b.*.*' is kept and 'a.b' is dropped. Rows with any other permission
		// and operation pair are kept.
		tableToUpdate.setSelectStmt("select * from PS_INRP_ROLES_PERMISSIONS "+
				" where "+
				" not (INRP_INPE_ID = 101 and INRP_INOP_ID = 152 "+
				" and INRP_RESOURCE_CONTEXT not like '%.*.%.*.*')");
		
		tableToUpdate.doWork();
	}
	
	
	private void importGroupRulesTable() throws PssInternalException{
		
		ImportMainTable tableToUpdate = new ImportMainTable("PS_INGR_GROUPS_RULES");
		
		// An empty INGR_RULE is replaced by the text '(empty_rule)'; non-empty rules are copied as
		// they are.
		tableToUpdate.setSelectStmt("select INGR_ID ,"+
		        " INGR_INGD_ID ,"+
                " INGR_RULE_TYPE , " +
                "casewhen( INGR_RULE='','(empty_rule)'," +
                " INGR_RULE) "+
                "as  INGR_RULE ,  "+
                "INGR_FOR_SLA , "+
                "INGR_FOR_VOLUME ,  "+
                "INGR_CUSTOM1 , " +
                "INGR_CUSTOM2 , " +
                "INGR_CUSTOM3 ,  "+
                "INGR_CREATE_TIME , "+
                "INGR_UPDATE_TIME ,  "+
                "INGR_DELETED  from PS_INGR_GROUPS_RULES ");

		tableToUpdate.doWork();
	}
	
	
	
	
	private void importDownTimeRuleTable() throws PssInternalException{
		
		ImportMainTable tableToUpdate = new ImportMainTable("PS_INDR_DOWNTIME_RULES");
		
		// The recurring start and end hours keep only their first five characters, e.g. '08:30:00'
		// becomes '08:30'.
		tableToUpdate.setSelectStmt("select INDR_ID , "+
         "INDR_INCE_ID , "+
         "INDR_START_TIME , " +
         " INDR_END_TIME , "+
         "INDR_REOCCURING_TYPE ,"+
         " substring(INDR_REOCCURING_START_HOUR,1,5) as INDR_REOCCURING_START_HOUR,"+
		" substring(INDR_REOCCURING_END_HOUR,1,5) as INDR_REOCCURING_END_HOUR , " +
         "INDR_DAILY_SKIP , "+
         "INDR_WEEKLY_DAYS_MASK , "+
         "INDR_WEEKLY_SKIP_WEEKS ,"+
         " INDR_MONTHLY_MONTH_DAY ,  " +
         "INDR_MONTHLY_START_WEEKDAY ,"+
          " INDR_MONTHLY_WEEK_NUMBER ,  "+
         "INDR_MONTHLY_SKIP_MONTHS ,"+
         " INDR_COMMENT , "+
         "INDR_CREATE_TIME , "+
         "INDR_UPDATE_TIME , "+
         "INDR_DELETED  from PS_INDR_DOWNTIME_RULES ");
		
		tableToUpdate.doWork();
			
		}
	
	
	private void importTranslationTable() throws PssInternalException{
		ImportMainTable tableToUpdate = new ImportMainTable("PS_INTI_TRANSLATED_ID");
				
				// Translations of type DbInstance and DbInstallation are left out here; the
				// instance and installation imports above use those rows through their joins.
				tableToUpdate.setSelectStmt("select distinct * "+
		   			"from PS_INTI_TRANSLATED_ID " +
		   			" where INTI_TYPE not in( 'DbInstance','DbInstallation')");
				
		tableToUpdate.doWork();
	
	}
	
	
	private void importServerMachineTable() throws PssInternalException{
		
		ImportMainTable tableToUpdate = new ImportMainTable("PS_INSM_SERVER_MACHINE");
		
		// 'Windows NT' in INSM_PLATFORM_OS becomes 'Windows'. The columns from INSM_CLEAN_VERSION
		// to INSM_VM have no source column, so every machine gets the same constants: the bind,
		// consumer, SSL and VM flags are all 'F' and INSM_CONSUME_TARGET is null.
		String sql = "select INSM_ID, INSM_INPX_ID,INSM_NAME,INSM_FULL_NAME, " +
            		 "INSM_JRE,INSM_PORT,INSM_PRECISE_HOME, " +
             		 "INSM_PLATFORM_FLAVOR, " +
            		 "casewhen(INSM_PLATFORM_OS='Windows NT','Windows', INSM_PLATFORM_OS) as INSM_PLATFORM_OS, " +
            		"INSM_PLATFORM_MODEL,INSM_PLATFORM_CPUS, " +
            		"INSM_PLATFORM_CORES,INSM_PLATFORM_BITS, " +
            		"INSM_PLATFORM_VERSION, " +
            		"'9.0.1' as INSM_CLEAN_VERSION, " +
            		"INSM_TIME_OFFSET, INSM_TZ_OFFSET," +
            		"INSM_DAYLIGHT, INSM_RELAY,  " +
            		"'F' as INSM_BIND,  " +
            		"'F' as INSM_CONSUMER, " +
					"NULL as INSM_CONSUME_TARGET,  " +
                	"'F' as INSM_SSL, " +
 					"443 as INSM_SSL_PORT, " +
 					"'F' as INSM_VM,  " +
            		"INSM_ENABLED,INSM_MONITORED, INSM_CREATE_TIME,INSM_UPDATE_TIME, INSM_DELETED " +
            		"from PS_INSM_SERVER_MACHINE";
		tableToUpdate.setSelectStmt(sql);
		
		tableToUpdate.doWork();
	}
	
	
	private void importProductInstallTypeTable() throws PssInternalException{
		
		ImportMainTable tableToUpdate = new ImportMainTable("PS_INPT_PRODUCT_INSTALL_TYPE");
		
		// A row is kept only if its product is not 'PD' and its installation type is not one of
		// the five listed codes, so matching either condition drops it.
		tableToUpdate.setSelectStmt("select INPT_INPR_CODE, INPT_INIT_CODE, " +
				"INPT_SERVER_ADD_ON, INPT_INSTANCE_ADD_ON, " +
				"INPT_USE_IVP, INPT_USE_JRE, INPT_CREATE_TIME, " +
				"INPT_UPDATE_TIME, INPT_DELETED from PS_INPT_PRODUCT_INSTALLATION_TYPE " +
				"where INPT_INPR_CODE != 'PD'  " +
				"and not INPT_INIT_CODE in ('ORESS','ORHDS','ORSMT', 'SQHDS', 'WWINS') ");
		
		tableToUpdate.doWork();
	}
	
	
	private void importInstallationTypeTable() throws PssInternalException{
		
		// Keeps installation types whose first two characters are 'IS', except the seven listed.
		// So 'ISOS' is dropped, any other 'IS' code is kept, and codes with other prefixes are
		// ignored.
		String where = " where {pss substring(INIT_CODE,1,2)} = 'IS'  " +
			"and INIT_CODE not in ('ISVC','ISVM','ISOS','ISMQ','ISOA', 'ISTCP', 'ISTUX')";

		ImportMainTable tableToUpdate =  new ImportMainTable("PS_INIT_INSTALLATION_TYPE");
		tableToUpdate.setSelectStmt("select INIT_CODE, INIT_PPI_IND, INIT_HAS_PROCESS, INIT_INTE_CODE, " +
				"INIT_CREATE_TIME, INIT_UPDATE_TIME, INIT_DELETED  from PS_INIT_INSTALLATION_TYPE" + where);
		// Reusing the same where clause limits the delete on MN_INIT_INSTALLATION_TYPE to the
		// codes the select reads.
		tableToUpdate.setDeleteStatement("delete from MN_INIT_INSTALLATION_TYPE" + where);
		tableToUpdate.doWork();
	}
	
	
	private void importProductTable() throws PssInternalException{
		ImportMainTable tableToUpdate =  new ImportMainTable("PS_INPR_PRODUCT");
		// Product 'PD' is excluded, as in the product install type import.
		tableToUpdate.setSelectStmt("select INPR_CODE, INPR_NAME, INPR_INTE_CODE " +
				" from PS_INPR_PRODUCT where INPR_CODE != 'PD'");
		tableToUpdate.doWork();
	}
	
	private void importTechnologyTable() throws PssInternalException{
		// The filter excluding technology type 'I3' goes on both the select and the delete on
		// MN_INTE_TECHNOLOGY.
		String where = " where INTE_TYPE != 'I3'";
		ImportMainTable tableToUpdate = new ImportMainTable("PS_INTE_TECHNOLOGY");
		tableToUpdate.setSelectStmt("select INTE_CODE, INTE_INTT_CODE,  " +
				"INTE_SHOW_TO_USER, INTE_SHOW_IN_TREE, INTE_TYPE,  INTE_SPR_SUPPORT, " +
				"INTE_CREATE_TIME, INTE_UPDATE_TIME,  INTE_DELETED from PS_INTE_TECHNOLOGY" + where);
		tableToUpdate.setDeleteStatement("delete from MN_INTE_TECHNOLOGY" + where);
		tableToUpdate.doWork();
	}
	
	
	private void importCorrelationTypeTable() throws PssInternalException{
		ImportMainTable tableToUpdate =  new ImportMainTable("PS_INCT_CORRELATION_TYPE");
		tableToUpdate.setSelectStmt("select INCT_CODE, INCT_NAME from PS_INCT_CORRELATION_TYPE");
		tableToUpdate.doWork();
	}
	
	private void importTechnologyTypeTable() throws PssInternalException{
		ImportMainTable tableToUpdate =  new ImportMainTable("PS_INTT_TECHNOLOGY_TYPE");
		tableToUpdate.setSelectStmt("select INTT_CODE, INTT_ORDER  from PS_INTT_TECHNOLOGY_TYPE");
		tableToUpdate.doWork();
	}
}
