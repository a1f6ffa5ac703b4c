/*
 * Upgrade step that, only where RegisteredProductPw.TYPE_FOCAL reports an installation, updates
 * the "pw" connection pool and then rebuilds a fixed set of PW schema tables and one view. The
 * database flavor is read from the registry into m_dbType. That value picks between the SQL Server
 * and Oracle branches and also decides how isObjectExists looks a table up, so it must be set
 * before any existence check runs. Each table is dropped if present and recreated empty, then
 * given its key index or primary-key constraint. The view comes last because it joins tables
 * created earlier in the same branch, and every statement goes through runPwCommand.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.types.dbtype.DbType;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.pw.setup.components.types.dbtype.FactoryDbType;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolMove;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.dbms.PwDbFreeQuery;
import com.sydalia.shared.util.string.EnhancedString;

public class PwDbUpdate extends UpgradeTask {

	/**
	 * Set once in doWork before either branch runs. isObjectExists treats any value that is not a
	 * DbTypeSqlServer, null included, as Oracle.
	 */
	private DbType m_dbType;

	@Override
	protected void doWork() throws PssInternalException {

		// With no registered installation the task does nothing at all, not even the pool update.
		if (!RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb())
			return;
		// Runs before m_dbType is assigned and does not read it.
		updatePwUrl();
						
		// get pw db data
		String dbms = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/dbms");
		// Any result that is not a DbTypeSqlServer, null included, takes the Oracle branch, both
		// here and in isObjectExists.
		m_dbType = new FactoryDbType().getByName(dbms);
		if (m_dbType instanceof DbTypeSqlServer){
					sqlServerUpdate();
		} else {
					oracleUpdate();
		}

	}
	
	/**
	 * Updates the pool named "pw", then asks ConnectionManager to refresh its pools with a null
	 * first argument and true second. Any exception, checked or runtime, is wrapped in an
	 * InfraException with a fixed message, so it reaches doWork and none of the schema steps run.
	 */
	private void updatePwUrl() throws PssInternalException {
		try {
			ConnectionPoolMove.getInstance().updatePool(
					"pw");

			ConnectionManager.getInstance().refreshPools(null, true);
		} catch (Exception e) {
			throw new InfraException(e, "Error updating PW URL");
		}
		
	}

	/**
	 * Both tablespace names come from the registry and are appended unquoted to every CREATE TABLE
	 * and CREATE INDEX. A null value would end the statement with the text null.
	 */
	private void oracleUpdate() throws PssInternalException 
	{	
				String tabSmallTbs = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/tab_small_tbs_name");
				String indSmallTbs = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/ind_small_tbs_name");
				
				// drop table if exists
				if (isObjectExists("PS_INGR_GROUPS_RULES")) {
					// CASCADE CONSTRAINTS also drops foreign keys in other tables that point at
					// this one; without it Oracle refuses to drop a referenced table.
					runPwCommand("DROP TABLE PS_INGR_GROUPS_RULES CASCADE CONSTRAINTS");
				}
				runPwCommand("CREATE TABLE PS_INGR_GROUPS_RULES " +
					"( "  +
					"INGR_ID NUMBER(9) NOT NULL, " +  
					"INGR_INGD_ID NUMBER(9) NOT NULL," +
					"INGR_RULE_TYPE NUMBER(9) NOT NULL," +
					"INGR_RULE VARCHAR2(4000) NOT NULL," +
					"INGR_FOR_SLA CHAR(1) NOT NULL," +
					"INGR_FOR_VOLUME CHAR(1) NOT NULL," +
					"INGR_CUSTOM1 NUMBER(18,3) NULL," +
					"INGR_CUSTOM2 NUMBER(18,3) NULL," +
					"INGR_CUSTOM3 NUMBER(18,3) NULL," +
					"INGR_CREATE_TIME DATE DEFAULT SYSDATE NOT NULL," +
					"INGR_UPDATE_TIME DATE DEFAULT SYSDATE NOT NULL," +
					"INGR_DELETED CHAR(1) NOT NULL" +
					") TABLESPACE " + tabSmallTbs);
				
				// PS_INGR_GROUPS_RULES and PS_INCE_INSTANCE get only a unique index here, while
				// the other Oracle tables also get a PRIMARY KEY constraint built on their index.
				runPwCommand("CREATE UNIQUE INDEX IS_INGR_PK ON PS_INGR_GROUPS_RULES (INGR_ID ASC) TABLESPACE " + indSmallTbs);

				//PS_INAD_SLA_DEFS
				createSlaDefsOracle(tabSmallTbs, indSmallTbs);
				
				if (isObjectExists("PS_INCE_INSTANCE")) {
					runPwCommand("DROP TABLE PS_INCE_INSTANCE CASCADE CONSTRAINTS");
				}
				runPwCommand("CREATE TABLE PS_INCE_INSTANCE " +
					"(INCE_ID NUMBER(9) NOT NULL," +
					"INCE_NAME VARCHAR2(256) NOT NULL," +
					"INCE_INTE_CODE VARCHAR2(2) NOT NULL," +
					"INCE_INSM_ID NUMBER(9) NOT NULL," +
					"INCE_INCL_ID NUMBER(9) NULL," +
					"INCE_INCL_INFO VARCHAR2(256) NULL," +
					"INCE_INAN_CODE VARCHAR2(3) NULL," +
					"INCE_CRITICALITY NUMBER(9) DEFAULT 20 NOT NULL," +
					"INCE_VENDOR VARCHAR2(64) NULL," +
					"INCE_CREATE_TIME DATE DEFAULT SYSDATE NOT NULL,"+
					"INCE_UPDATE_TIME DATE DEFAULT SYSDATE NOT NULL,"+
					"INCE_DELETED CHAR(1) NOT NULL," +
					"INCE_PW_DELETED CHAR(1) DEFAULT 'F' NOT NULL,"+
					"INCE_PRIORITY NUMBER(9) DEFAULT 5 NOT NULL,"+
					"INCE_ENABLED CHAR(1) NOT NULL,"+
					"INCE_MONITORED CHAR(1) NOT NULL"+
					") TABLESPACE " + tabSmallTbs);

				runPwCommand("CREATE UNIQUE INDEX IS_INCE_PK ON PS_INCE_INSTANCE (INCE_ID ASC) TABLESPACE " + indSmallTbs);

				
				if (isObjectExists("PS_INSM_SERVER_MACHINE")) {
					runPwCommand("DROP TABLE PS_INSM_SERVER_MACHINE CASCADE CONSTRAINTS");
				}
				
				runPwCommand("CREATE TABLE PS_INSM_SERVER_MACHINE " +
					"(INSM_ID NUMBER(9) NOT NULL," +
					"INSM_NAME VARCHAR2(256) NOT NULL," +
					"INSM_FULL_NAME VARCHAR2(256) NOT NULL," +
					"INSM_INSTALLATION_AGENT VARCHAR2(1) NOT NULL," +
					"INSM_PORT NUMBER(9) NOT NULL," +
					"INSM_PRECISE_HOME VARCHAR2(256) NOT NULL," +
					"INSM_PLATFORM_FLAVOR VARCHAR2(100) NOT NULL," + 
					"INSM_PLATFORM_OS VARCHAR2(100) NOT NULL," + 
					"INSM_PLATFORM_MODEL VARCHAR2(100) NOT NULL," + 
					"INSM_PLATFORM_CPUS NUMBER(9) NOT NULL," +
					"INSM_PLATFORM_CORES NUMBER(9) NOT NULL," +
					"INSM_PLATFORM_BITS NUMBER(9) NOT NULL," +
					"INSM_PLATFORM_VERSION VARCHAR2(100) NULL," +
					"INSM_CREATE_TIME DATE DEFAULT SYSDATE NOT NULL," +
					"INSM_UPDATE_TIME DATE DEFAULT SYSDATE NOT NULL," +
					"INSM_DELETED CHAR(1) NOT NULL," +
					"INSM_TIME_OFFSET NUMBER(21) DEFAULT 0 NOT NULL," +
					"INSM_TZ_OFFSET NUMBER(5) DEFAULT 0 NOT NULL," +
					"INSM_DAYLIGHT NUMBER(5) DEFAULT 0 NOT NULL," +
					"INSM_ENABLED CHAR(1) NOT NULL," +
					"INSM_MONITORED CHAR(1) NOT NULL" +
					") TABLESPACE " + tabSmallTbs);
				
				runPwCommand("CREATE UNIQUE INDEX IS_INSM_PK ON PS_INSM_SERVER_MACHINE (INSM_ID ASC) TABLESPACE " + indSmallTbs);
				// The index must exist first because USING INDEX binds the new primary key to
				// IS_INSM_PK rather than building another one; swapping these two statements would
				// make the ALTER fail.
				runPwCommand("ALTER TABLE PS_INSM_SERVER_MACHINE ADD CONSTRAINT IS_INSM_PK PRIMARY KEY (INSM_ID) USING INDEX IS_INSM_PK");

				
				if (isObjectExists("PS_INLL_INSTALLATION")) {
					runPwCommand("DROP TABLE PS_INLL_INSTALLATION CASCADE CONSTRAINTS");
				}
				
				runPwCommand("CREATE TABLE PS_INLL_INSTALLATION " +
					"(INLL_ID NUMBER(10) NOT NULL," +
					"INLL_INIT_CODE VARCHAR2(5) NOT NULL," +
					"INLL_INPR_CODE VARCHAR2(2) NULL," +
					"INLL_INSM_ID NUMBER(10) NOT NULL," +
					"INLL_STATUS CHAR(1) NULL," +
					"INLL_ENABLED CHAR(1) NOT NULL," +
					"INLL_VERSION VARCHAR2(10) NOT NULL," +
					"INLL_FP_ID NUMBER(10) NOT NULL," +
					"INLL_MONITORED CHAR(1) NOT NULL," +
					"INLL_CREATE_TIME DATE DEFAULT SYSDATE NOT NULL," +
					"INLL_UPDATE_TIME DATE DEFAULT SYSDATE NOT NULL," +
					"INLL_DELETED CHAR(1) NOT NULL" +
					") TABLESPACE " + tabSmallTbs);
				runPwCommand("CREATE UNIQUE INDEX IS_INLL_PK ON PS_INLL_INSTALLATION (INLL_ID ASC) TABLESPACE " + indSmallTbs);
				runPwCommand("ALTER TABLE PS_INLL_INSTALLATION ADD CONSTRAINT IS_INLL_PK PRIMARY KEY (INLL_ID) USING INDEX IS_INLL_PK");
				
				
				if (isObjectExists("PS_INEC_ENVS_CONNECTION")) {
					runPwCommand("DROP TABLE PS_INEC_ENVS_CONNECTION CASCADE CONSTRAINTS");
				}
				
				// This table gets no index or key in either branch.
				runPwCommand("CREATE TABLE PS_INEC_ENVS_CONNECTION " +
					"(INEC_PRODUCER_INEN_ID NUMBER(9) NOT NULL," +
					"INEC_CONSUMER_INEN_ID NUMBER(9) NOT NULL," +
					"INEC_CREATE_TIME DATE NOT NULL," +
					"INEC_UPDATE_TIME DATE NOT NULL," +
					"INEC_DELETED VARCHAR2(1) NOT NULL" +
					") TABLESPACE " + tabSmallTbs);
				
				// CREATE OR REPLACE overwrites an existing view, so the Oracle branch needs no
				// drop first. PS_INII_INSTANCE_APPTIER and PS_INAP_APP_TIER are joined but not
				// created by this task, so they must already exist. The joins are inner: an
				// instance shows up only if it is linked to an app tier and a server machine, and
				// all four DELETED flags are 'F'.
				runPwCommand("CREATE OR REPLACE VIEW PS_INCE_INSTANCE_VIEW " +
	
						"(INCE_ID," +
						"INCE_NAME," +
						"INCE_INTE_CODE," +
						"INCE_INSM_ID," +
						"INCE_INSM_NAME," +
						"INAP_ID," +
						"INCE_INAP_NAME," +
						"INCE_INAP_ORDER," +
						"INCE_INEN_ID," +
						"INCE_CREATE_TIME," +
						"INCE_UPDATE_TIME," +
						"INCE_DELETED," +
						"INCE_ENABLED," +
						"INCE_MONITORED)" +
					"AS " +
					// select INAP_NAME from the app tier itself. 
					" SELECT " +
					"  INCE_ID," +
					"  INCE_NAME," +
					"  INCE_INTE_CODE," +
					"  INCE_INSM_ID," +
					"  INSM_NAME," +
					"  INAP_ID," +
					"INAP_NAME," +
					"INAP_ORDER," +
					"INAP_INEN_ID," +
					"INCE_CREATE_TIME," +
					"INCE_UPDATE_TIME," +
					"INCE_DELETED," +
					"INCE_ENABLED," +
					"INCE_MONITORED " +
					"from " +
					"PS_INCE_INSTANCE," +
					"PS_INII_INSTANCE_APPTIER," +
					"PS_INAP_APP_TIER," +
					"PS_INSM_SERVER_MACHINE " +
					" where INCE_DELETED = 'F' " +
					" and INAP_DELETED = 'F' " +
					" and INSM_DELETED = 'F' " +
					" and INII_DELETED = 'F' and INCE_ID = INII_INCE_ID " +
					"and INII_INAP_ID = INAP_ID " +
					" and INCE_INSM_ID = INSM_ID" );
	}

	/**
	 * Follows the same drop, create, index, then constraint order as the other Oracle tables,
	 * placing data and index in the given tablespaces. The \t characters are only whitespace
	 * inside the statement.
	 */
	private void createSlaDefsOracle(String tabSmallTbs, String indSmallTbs) throws PssInternalException {
		
			// drop table if exists
			if (isObjectExists("PS_INAD_SLA_DEFS")) {
				runPwCommand("DROP TABLE PS_INAD_SLA_DEFS CASCADE CONSTRAINTS");
			}
			
			runPwCommand("CREATE TABLE PS_INAD_SLA_DEFS "+
				"(\tINAD_ID NUMBER(9) NOT NULL,"+
				"\tINAD_NAME VARCHAR2(100) NOT NULL,"+
				"\tINAD_ENTITY_ID VARCHAR2(4) NOT NULL,"+
				"\tINAD_INTE_CODE VARCHAR2(2) NOT NULL,"+
				"\tINAD_RED NUMBER(9) NOT NULL,"+
				"\tINAD_YELLOW NUMBER(9) NOT NULL,"+
				"\tINAD_NOT_RESPONDING NUMBER(9) NULL,"+
				"\tINAD_RFC_IND VARCHAR2(1) NULL,"+
				"\tINAD_CREATE_TIME DATE DEFAULT SYSDATE NOT NULL," +
				"\tINAD_UPDATE_TIME DATE DEFAULT SYSDATE NOT NULL," +
				"\tINAD_DELETED CHAR(1) NOT NULL"+
				") TABLESPACE " + tabSmallTbs);
			
			runPwCommand("CREATE UNIQUE INDEX IS_INAD_PK ON PS_INAD_SLA_DEFS (INAD_ID ASC) TABLESPACE " + indSmallTbs);
			runPwCommand("ALTER TABLE PS_INAD_SLA_DEFS ADD CONSTRAINT IS_INAD_PK PRIMARY KEY (INAD_ID) USING INDEX IS_INAD_PK");	
	}

	//sql server
	private void sqlServerUpdate() throws PssInternalException
	{
			// drop table if exists
			if (isObjectExists("PS_INGR_GROUPS_RULES")) {
				// Unlike Oracle, this drop has no cascade. SQL Server rejects dropping a table
				// that a foreign key references, so such a reference would stop the branch here.
				runPwCommand("DROP TABLE PS_INGR_GROUPS_RULES");
			}
			runPwCommand("CREATE TABLE PS_INGR_GROUPS_RULES " +
				"("  +
				"INGR_ID INTEGER NOT NULL," + 
				"INGR_INGD_ID INTEGER NOT NULL," +
				"INGR_RULE_TYPE INTEGER NOT NULL," +
				"INGR_RULE VARCHAR(4000) NOT NULL," +
				"INGR_FOR_SLA CHAR(1) NOT NULL," +
				"INGR_FOR_VOLUME CHAR(1) NOT NULL," +
				"INGR_CUSTOM1 DECIMAL(18,3) NULL," +
				"INGR_CUSTOM2 DECIMAL(18,3) NULL," +
				"INGR_CUSTOM3 DECIMAL(18,3) NULL," +
				"INGR_CREATE_TIME DATETIME DEFAULT GETDATE() NOT NULL," + 
				"INGR_UPDATE_TIME DATETIME DEFAULT GETDATE() NOT NULL," + 
				"INGR_DELETED CHAR(1) NOT NULL" +
				")");
			
			// PRIMARY KEY CLUSTERED builds the key's index itself, so the SQL Server branch needs
			// no separate CREATE INDEX.
			runPwCommand("ALTER TABLE PS_INGR_GROUPS_RULES ADD CONSTRAINT IS_INGR_PK PRIMARY KEY CLUSTERED (INGR_ID)");

			createSlaDefsSqlServer();
				
			if (isObjectExists("PS_INCE_INSTANCE")) {
				runPwCommand("DROP TABLE PS_INCE_INSTANCE");
			}
			runPwCommand("CREATE TABLE PS_INCE_INSTANCE (" +
				"INCE_ID INTEGER NOT NULL," +
				"INCE_NAME VARCHAR(256) NOT NULL," +
				"INCE_INTE_CODE VARCHAR(2) NOT NULL," +
				"INCE_INSM_ID INTEGER NOT NULL," +
				"INCE_INCL_ID INTEGER NULL," +
				"INCE_INCL_INFO VARCHAR(256) NULL," +
				"INCE_INAN_CODE VARCHAR(3) NULL," +
				"INCE_CRITICALITY INTEGER DEFAULT 20 NOT NULL," +
				"INCE_VENDOR VARCHAR(64) NULL," +
				"INCE_CREATE_TIME DATETIME DEFAULT GETDATE() NOT NULL,"+
				"INCE_UPDATE_TIME DATETIME DEFAULT GETDATE() NOT NULL,"+
				"INCE_DELETED CHAR(1) NOT NULL," +
				"INCE_PW_DELETED CHAR(1) DEFAULT 'F' NOT NULL,"+
				"INCE_PRIORITY INTEGER DEFAULT 5 NOT NULL,"+
				"INCE_ENABLED CHAR(1) NOT NULL,"+
				"INCE_MONITORED CHAR(1) NOT NULL" +
				")");

			runPwCommand("ALTER TABLE PS_INCE_INSTANCE ADD CONSTRAINT IS_INCE_PK PRIMARY KEY CLUSTERED (INCE_ID)");

			
			if (isObjectExists("PS_INSM_SERVER_MACHINE")) {
				runPwCommand("DROP TABLE PS_INSM_SERVER_MACHINE");
			}
			
			runPwCommand("CREATE TABLE PS_INSM_SERVER_MACHINE " +
				"(INSM_ID INTEGER NOT NULL," +
				"INSM_NAME VARCHAR(256) NOT NULL," +
				"INSM_FULL_NAME VARCHAR(256) NOT NULL," +
				"INSM_INSTALLATION_AGENT VARCHAR(1) NOT NULL," +
				"INSM_PORT INTEGER NOT NULL," +
				"INSM_PRECISE_HOME VARCHAR(256) NOT NULL," +
				"INSM_PLATFORM_FLAVOR VARCHAR(100) NOT NULL," + 
				"INSM_PLATFORM_OS VARCHAR(100) NOT NULL," + 
				"INSM_PLATFORM_MODEL VARCHAR(100) NOT NULL," + 
				"INSM_PLATFORM_CPUS INTEGER NOT NULL," +
				"INSM_PLATFORM_CORES INTEGER NOT NULL," +
				"INSM_PLATFORM_BITS INTEGER NOT NULL," +
				"INSM_PLATFORM_VERSION VARCHAR(100) NULL," +
				"INSM_CREATE_TIME DATETIME DEFAULT GETDATE() NOT NULL," +
				"INSM_UPDATE_TIME DATETIME DEFAULT GETDATE() NOT NULL," +
				"INSM_DELETED CHAR(1) NOT NULL," +
				"INSM_TIME_OFFSET NUMERIC(21) DEFAULT 0 NOT NULL," +
				"INSM_TZ_OFFSET INTEGER DEFAULT 0 NOT NULL," +
				"INSM_DAYLIGHT INTEGER DEFAULT 0 NOT NULL," +
				"INSM_ENABLED CHAR(1) NOT NULL," +
				"INSM_MONITORED CHAR(1) NOT NULL" +
				")");
			
			runPwCommand("ALTER TABLE PS_INSM_SERVER_MACHINE ADD CONSTRAINT IS_INSM_PK PRIMARY KEY CLUSTERED (INSM_ID)");
			
			if (isObjectExists("PS_INLL_INSTALLATION")) {
				runPwCommand("DROP TABLE PS_INLL_INSTALLATION");
			}
			
			// BIGINT matches the NUMBER(10) columns of the Oracle branch. Ten digits reach
			// 9,999,999,999, which is beyond INTEGER's 2,147,483,647.
			runPwCommand("CREATE TABLE PS_INLL_INSTALLATION " +
				"(INLL_ID BIGINT NOT NULL," +
				"INLL_INIT_CODE VARCHAR(5) NOT NULL," +
				"INLL_INPR_CODE VARCHAR(2) NULL," +
				"INLL_INSM_ID BIGINT NOT NULL," +
				"INLL_STATUS CHAR(1) NULL," +
				"INLL_ENABLED CHAR(1) NOT NULL," +
				"INLL_VERSION VARCHAR(10) NOT NULL," +
				"INLL_FP_ID BIGINT NOT NULL," +
				"INLL_MONITORED CHAR(1) NOT NULL," +
				"INLL_CREATE_TIME DATETIME DEFAULT GETDATE() NOT NULL," +
				"INLL_UPDATE_TIME DATETIME DEFAULT GETDATE() NOT NULL," +
				"INLL_DELETED CHAR(1) NOT NULL" +
				")");
			
			if (isObjectExists("PS_INEC_ENVS_CONNECTION")) {
				runPwCommand("DROP TABLE PS_INEC_ENVS_CONNECTION");
			}
			
			runPwCommand("CREATE TABLE PS_INEC_ENVS_CONNECTION " +
				"(INEC_PRODUCER_INEN_ID INTEGER NOT NULL," +
				"INEC_CONSUMER_INEN_ID INTEGER NOT NULL," +
				"INEC_CREATE_TIME DATETIME NOT NULL," +
				"INEC_UPDATE_TIME DATETIME NOT NULL," +
				"INEC_DELETED VARCHAR(1) NOT NULL" +
				")");
			
			runPwCommand("ALTER TABLE PS_INLL_INSTALLATION ADD CONSTRAINT IS_INLL_PK PRIMARY KEY CLUSTERED (INLL_ID)");
			//drop view if exists
			if (isObjectExists("PS_INCE_INSTANCE_VIEW")) {
				// SQL Server's CREATE VIEW fails if the view already exists, so it is dropped
				// first. isObjectExists can find it because sysobjects lists objects of every type
				// by name.
				runPwCommand("DROP VIEW PS_INCE_INSTANCE_VIEW");
			}
			// Same column list, joins and 'F' filters as the Oracle view.
			runPwCommand("CREATE VIEW PS_INCE_INSTANCE_VIEW (" +
					"INCE_ID," +
					"INCE_NAME," +
					"INCE_INTE_CODE," +
					"INCE_INSM_ID," +
					"INCE_INSM_NAME," +
					"INAP_ID," +
					"INCE_INAP_NAME," +
					"INCE_INAP_ORDER," +
					"INCE_INEN_ID," +
					"INCE_CREATE_TIME," +
					"INCE_UPDATE_TIME," +
					"INCE_DELETED," +
					"INCE_ENABLED," +
					"INCE_MONITORED)\t" +
			" AS " +
			" SELECT " +
			"  INCE_ID," +
			"  INCE_NAME," +
			"  INCE_INTE_CODE," +
			"  INCE_INSM_ID," +
			"  INSM_NAME," +
			"  INAP_ID," +
			"  INAP_NAME," +
			" INAP_ORDER," +
			"  INAP_INEN_ID," +
			"  INCE_CREATE_TIME," +
			"  INCE_UPDATE_TIME," +
			"  INCE_DELETED," +
			"  INCE_ENABLED," +
			"  INCE_MONITORED " +
			" from " +
			"  PS_INCE_INSTANCE," +
			"  PS_INII_INSTANCE_APPTIER," +
			"  PS_INAP_APP_TIER," +
			"  PS_INSM_SERVER_MACHINE  " +
			" where INCE_DELETED = 'F' " +
			" and INAP_DELETED = 'F' " +
			" and INSM_DELETED = 'F' and INII_DELETED = 'F' and INCE_ID = INII_INCE_ID " +
			"and INII_INAP_ID = INAP_ID " +
			" and INCE_INSM_ID = INSM_ID ");
	} 
	
	/**
	 * Drop, create, then a clustered primary key, the same order as createSlaDefsOracle but with
	 * no tablespace placement.
	 */
	private void createSlaDefsSqlServer() throws PssInternalException {
		if (isObjectExists("PS_INAD_SLA_DEFS")) {
			runPwCommand("DROP TABLE PS_INAD_SLA_DEFS");
		}
		
		runPwCommand("CREATE TABLE PS_INAD_SLA_DEFS ( "+
				"INAD_ID INTEGER NOT NULL, "+
				"INAD_NAME VARCHAR(100) NOT NULL, "+
				"INAD_ENTITY_ID VARCHAR(4) NOT NULL, "+
				"INAD_INTE_CODE VARCHAR(2) NOT NULL, "+
				"INAD_RED INTEGER NOT NULL, "+
				"INAD_YELLOW INTEGER NOT NULL, "+
				"INAD_NOT_RESPONDING INTEGER NULL, "+
				"INAD_RFC_IND VARCHAR(1) NULL, "+
				"INAD_CREATE_TIME DATETIME DEFAULT GETDATE() NOT NULL, "+
				"INAD_UPDATE_TIME DATETIME DEFAULT GETDATE() NOT NULL, "+
				"INAD_DELETED CHAR(1) NOT NULL)"
				);
		runPwCommand("ALTER TABLE PS_INAD_SLA_DEFS ADD CONSTRAINT IS_INAD_PK PRIMARY KEY CLUSTERED (INAD_ID)");
	}
	
	/**
	 * Builds a PwDbFreeQuery from the statement text and frees it at once without reading any
	 * result. A PssInternalException from either call stops every later step of the branch,
	 * leaving the tables already handled in their rebuilt state.
	 */
	private void runPwCommand(String command) throws PssInternalException {
		PwDbFreeQuery query = new PwDbFreeQuery(command);
		query.free();
	}

	/**
	 * Returns true when the lookup yields at least one row. On SQL Server it searches sysobjects
	 * by name alone, so any object type matches; for example, PS_INCE_INSTANCE gives select '1' as
	 * FOUND from sysobjects where name ='PS_INCE_INSTANCE'. On Oracle it searches dba_tables, so
	 * only tables match, and only when the owner equals EnhancedString.upper or
	 * EnhancedString.lower of the registry user id.
	 */
	private boolean isObjectExists(String name) throws PssInternalException {
		String sql;
		if (m_dbType instanceof DbTypeSqlServer) {

			sql = "select '1' as FOUND from sysobjects where name ='" + name + "'";

		} else // Oracle
		{

			String user = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/userid");
			sql = "select '1' as FOUND from dba_tables where TABLE_NAME = '" + name + "' and (OWNER='" + EnhancedString.upper(user)
					+ "' or OWNER='" + EnhancedString.lower(user) + "')";
		}
		
		PwDbFreeQuery query = new PwDbFreeQuery(sql);
		try {
			// Only whether a row comes back matters; the FOUND value is never read.
			if (query.getNext() != null) {
				return true;
			} else {
				return false;
			}
		} finally {
			// Freed in finally so the query is released whether the read returns or throws.
			query.free();
		}
	}
	
}
