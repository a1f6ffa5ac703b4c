/*
 * Adds five indexes to infrastructure tables through one helper. The helper builds a CREATE INDEX
 * statement from a table name, an index name and a comma-separated column list, and does so only
 * when that table exists in the database.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.InfraDbMetaData;

public class InfraDbAddIndexes extends UpgradeTask{

	@Override
	protected void doWork() throws PssInternalException {
		createIndex("PS_INUI_UPDATE","IX_INUI_UPDATE_INSM_ID","INUI_INSM_ID");
		createIndex("PS_INIT_INSTALLATION_TYPE","IX_PS_INIT_INSTALLATION_TYPE","INIT_CODE");
		createIndex("PS_INPT_PRODUCT_INSTALLATION_TYPE","IX_INPT_PRODUCT_INSTALLATION_TYPE","INPT_INPR_CODE,INPT_INIT_CODE");
		createIndex("PS_INON_ADD_ON_DEF","IX_PS_INON_ADD_ON_DEF","INON_INPX_ID,INON_INPR_CODE,INON_ADD_ON_INPR_CODE,INON_ADD_ON_INIT_CODE");
		createIndex("PS_INLS_LICENSE","IX_PS_INLS_LICENSE_INSTALLATION","INLS_INPR_CODE,INLS_INIT_CODE");
		
	}
	
	private void createIndex(String tableName,String indexName,String indexColumns, boolean isUnique) throws PssInternalException{
		// Checked first, so a table absent from this database causes a plain return with no
		// statement run.
		InfraDbMetaData data = new InfraDbMetaData(true);
		if (!data.isTableExists(tableName)){
			return;
		}
		// Any exception from building or running the statement is caught and discarded, so one
		// failed index does not stop the ones after it.
		try{
			StringBuffer sb = new StringBuffer();
			sb.append("CREATE INDEX  ");
			if (isUnique){
				sb.append(" UNIQUE ");
			}
			sb.append(indexName);
			sb.append(" ON ").append(tableName).append(" ( ").append(indexColumns).append(" ) ");
			runDbCommand(sb.toString());
		}catch (Exception e){
			
		}
	}

	private void createIndex(String tableName,String indexName,String indexColumns) throws PssInternalException{
		createIndex(tableName, indexName, indexColumns, false);
	}
}
