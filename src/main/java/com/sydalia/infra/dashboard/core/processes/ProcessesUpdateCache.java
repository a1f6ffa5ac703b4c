/*
 * Fills the PS_INDP_DASHBOARD_PROCESSES cache that the processes dashboard reads, by supplying the
 * hooks that ScheduledCacheFromNode uses. The query is the predefined select_process_dashboard
 * request from in_dashboard.xml. Columns are prefixed with INDP_, the four listed columns are
 * treated as varchar, the PW product is the destination, and only enabled proxies are used. The
 * dbProxy argument plays no part in building the query.
 */
package com.sydalia.infra.dashboard.core.processes;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.dispatch.ScheduledCacheFromNode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.pw.setup.components.types.ProductCodePw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.QueriesBuilder;

public final class ProcessesUpdateCache extends ScheduledCacheFromNode
	{

	@Override
	protected QueriesBuilder getQuery (DbProxy dbProxy) throws PssInternalException
		{
		QueriesBuilder queriesBuilder = new QueriesBuilder ("pw", true);
		
		queriesBuilder.addPreDefinedRequest("select_process_dashboard", "select_process_dashboard", "in_dashboard.xml", null, null, null);
	
		return queriesBuilder;
		}
	
	@Override
	protected String getTableName () 
		{
		return "PS_INDP_DASHBOARD_PROCESSES";
		}
	
	@Override
	protected String getColumnPrefix()
		{
		return "INDP_";
		}
	
	@Override
	protected String[] getVarcharColumnNames()
		{
		return new String[] {"TECHNOLOGY","PRODUCT","PROCESS","LAST_RUN_BEGIN"};
		}
	
	@Override
	protected ProductCode getDestinationProductCode()
		{
		return new ProductCodePw ();
		}

	@Override
	protected boolean getOnlyEnabledProxies() 
		{
		return true;
		}
	}
