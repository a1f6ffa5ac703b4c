/*
 * Sends destination changes as messages instead of writing them to a database. openTransaction
 * starts an empty DstRequestMsgData and a SyncRequestor, and insert, update, delete and deleteAll
 * only queue actions into that request. commitTransaction sends the whole batch in one call, runs
 * the doInternalCommit hook, then clears both fields. getDstMaxUpdateTime and countAll do not use
 * the open transaction: each sends its own one-action request and reads the reply.
 */
package com.sydalia.shared.sync.DataProvider;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.sync.Config.TableConfig;
import com.sydalia.shared.sync.SyncComm.SyncRequestor;
import com.sydalia.shared.sync.SyncLogger;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.sql.Timestamp;

public class DstMsgDbAccess implements DstDbAccessInterface
{
	private static Logger logger =
		LogService.loadLogger(
			"com.sydalia.shared.sync",
			null,
			"IN",
			"INBA",
			null,
			null,
			false, "infra.sync");
	TableConfig m_tableConfiguration;

	DstRequestMsgData dstRequestMsgData = null;
	SyncRequestor sr = null;


	public DstMsgDbAccess(TableConfig tableConfig)
	{
		m_tableConfiguration = tableConfig;
	}
	/**
	 * Valid only when the destination product's installation can be found.
	 */
	public boolean isValid()
	{
		if (!focalInstalled())
		{
			SyncLogger.getLogger().fine("focal not installed");
			return false;
		}		
		return true;
	}
	
	public boolean setDependencies(TaskParameters taskParameters)
	{
		String alias = m_tableConfiguration.getDstNode().getAlias();
		if(alias != null && alias.startsWith("/proxy/"))
		{
			// An alias such as "/proxy/12" gives proxy id 12, which is registered with the product
			// code plus "/FP". A non-numeric suffix throws NumberFormatException.
			int proxyId =Integer.parseInt(alias.substring("/proxy/".length(),alias.length()));
			taskParameters.addProduct(m_tableConfiguration.getDstNode().getProductCode()+"/FP", proxyId);
			return true;
		}
		taskParameters.addProduct(m_tableConfiguration.getDstNode().getProductCode()+"/FP");
		return true;
	}

	public boolean focalInstalled(){
		// Any failure of the lookup counts as not installed, as does a query with zero rows.
		try{
			Parameters parameters = new Parameters();
			parameters.setParameter("product_code",m_tableConfiguration.getDstNode().getProductCode());
			parameters.setParameter("installation_code","FP");
			I3DbQuery query = new I3DbQuery("GetInstallationByProductAndCode","in_in_predefined_queries.xml",parameters);
			if (query.countAffectedRows()<=0){
				return false;
			}else{
				return true;
			}
		}
		catch (Exception e){
			return false;
		}
	}

	
	/* 
	 * @see DstDbAccessInterface#cleanup()
	 */
	public void cleanup() throws PssInternalException
	{
		dstRequestMsgData = null;
		sr = null;
	}

	private SyncRequestor getRequestor()
	{
		String alias = m_tableConfiguration.getDstNode().getAlias();
		if(alias == null)
		{
			// With no alias configured, the target is addressed by product code, for example
			// product X gives "/product_n_code/X/FP".
			alias = "/product_n_code/" +  m_tableConfiguration.getDstNode().getProductCode() + "/FP";
		}
		
		SyncRequestor requestor = new SyncRequestor(m_tableConfiguration.getDstNode().getHandlerName(),
											  		alias);
		return requestor;
	}
	
	/* 
	 * @see DstDbAccessInterface#openTransaction()
	 */
	public void openTransaction() throws PssInternalException
	{
	    // sr being set marks an open transaction.
	    if (sr!=null)
	        throw new InfraException(null,"Can't open transaction (Opened transaction already exists)");
        
	    dstRequestMsgData = new DstRequestMsgData(m_tableConfiguration);
	    sr = getRequestor();
	}
	
	@Override
	public void commitTransaction() throws PssInternalException
	{
		if(sr == null || dstRequestMsgData == null)
            throw new InfraException(null,"Can't commit transaction (There is no opened transaction)");   

		// The queued actions all go in one send. If send throws, the hook and cleanup are skipped
		// and the transaction stays open until cancelled.
		sr.send(dstRequestMsgData);
		doInternalCommit();
		cleanup();
	}
	
	/**
	 * Hook run after a successful send and before cleanup; it does nothing here and subclasses
	 * extend it.
	 */
	protected void doInternalCommit() throws PssInternalException{}
	/* 
	 * @see DstDbAccessInterface#cancelTransaction()
	 */
	public void cancelTransaction() throws PssInternalException
	{
	    cleanup();
	}

	/* 
	 * @see DstDbAccessInterface#getDstMaxUpdateTime()
	 */
	public Timestamp getDstMaxUpdateTime() throws PssInternalException
	{
		DstRequestMsgData request = new DstRequestMsgData(m_tableConfiguration);
		request.addDBAction(new DBAction(DstRequestMsgData.GET_MAX_UPDATE_TIME));
		
		SyncRequestor newRequestor = getRequestor();
		// The reply object is cast to Timestamp, so the receiver must answer this action with a
		// timestamp.
		return (Timestamp)newRequestor.send(request);
	}

	public void setDstMaxUpdateTime(Timestamp ts) throws PssInternalException
	{
	    
	}
	
	/* 
	 * @see DstDbAccessInterface#insert(DataInterface)
	 */
	public int insert(DataInterface data) throws PssInternalException
	{
        // Returns 1 when the action was queued and 0 when no transaction is open. The number
        // counts queued actions, not rows changed.
        if (dstRequestMsgData != null)
        {
            dstRequestMsgData.addDBAction(DstRequestMsgData.INSERT,data);
            return 1;
        }
        else
        {
            return 0;
        }
	}

	/* 
	 * @see DstDbAccessInterface#update(DataInterface)
	 */
	public int update(DataInterface data) throws PssInternalException
	{
        if (dstRequestMsgData != null)
        {
            dstRequestMsgData.addDBAction(DstRequestMsgData.UPDATE,data);
            return 1;
        }
        else
        {
            return 0;
        }
	}

	/* 
	 * @see DstDbAccessInterface#delete(DataInterface)
	 */
	public int delete(DataInterface data) throws PssInternalException
	{
        if (dstRequestMsgData != null)
        {
            dstRequestMsgData.addDBAction(DstRequestMsgData.DELETE,data);
            return 1;
        }
        else
        {
            return 0;
        }
	}

	/* 
	 * @see DstDbAccessInterface#deleteAll()
	 */
	public int deleteAll() throws PssInternalException
	{
		if (dstRequestMsgData != null)
        {
            // deleteAll has no row data, so an empty SimpleData is queued as the payload.
            dstRequestMsgData.addDBAction(DstRequestMsgData.DELETE_ALL,new SimpleData());
            return 1;
        }
        else
        {
            return 0;
        }
	}
	
	/* 
	 * @see DstDbAccessInterface#countAll(boolean)
	 */
	public Integer countAll(boolean includeDeleted) throws PssInternalException
	{
		DstRequestMsgData request = new DstRequestMsgData(m_tableConfiguration);
		int action;
		if(includeDeleted)
		{
			action=DstRequestMsgData.COUNT_ALL_INCLUDE_DELETED;
		}
		else
		{
			action=DstRequestMsgData.COUNT_ALL;
		}
		request.addDBAction(new DBAction(action));
		
		SyncRequestor newRequestor = getRequestor();
		Object objGet =  newRequestor.send(request);
		logger.fine("got back class ("+objGet.getClass().getName()+") content ("+objGet.toString()+")");
		Integer amount = (Integer)objGet;

		return amount;
	}
}
