/*
 * Sends table changes to a destination node as messages instead of writing to its database
 * directly. openTransaction creates a fresh DstRequestMsgData batch and a SyncRequestor. insert,
 * update, delete and deleteAll only append numbered actions to that batch, and commitTransaction
 * ships the whole batch in one send, then runs the doInternalCommit hook and clears both. Queries
 * for the destination's database time and row count bypass the batch: each builds its own
 * one-action message and requestor and casts the reply. Availability and dependencies both key off
 * the destination node's product code with installation code FP.
 */
package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.sync.SyncComm.SyncRequestor;
import com.sydalia.shared.util.sync.SyncLogger;

import java.sql.Timestamp;

public class DstMsgDbAccess implements DstDbAccessInterface 
{
  private static Logger logger = LogService.loadLogger("com.sydalia.shared.sync", null, "IN", "INBA", null,null,false,
                                                       "infra.sync");
  
  TableConfig m_tableConfiguration;
  /**
   * The batch for the open transaction; null means no transaction is open, and the write methods
   * then queue nothing.
   */
  DstRequestMsgData dstRequestMsgData=null;
  /**
   * Non-null exactly while a transaction is open, which is what openTransaction checks to refuse a
   * second open.
   */
  SyncRequestor sr=null;
  
  public DstMsgDbAccess(TableConfig tableConfiguration) 
  {
    this.m_tableConfiguration=tableConfiguration;
  }
   
  /**
   * Ready only when the query in focalInstalled finds the FP installation for the destination
   * product.
   */
  public boolean isValid(){
    if( !focalInstalled()){
      SyncLogger.getLogger().fine("focal not installed");
      return false;
    }
    return true;
  }  
  
  public boolean setDependencies(TaskParameters tp){
  	String alias = m_tableConfiguration.getDstNode().getAlias(); 
		if (alias!=null && alias.startsWith("/proxy/")) {
	        // For alias "/proxy/12" the id is 12 and the dependency is "<productCode>/FP" with
	        // that id; a non-numeric suffix throws NumberFormatException out of this method.
	        int id = Integer.parseInt(alias.substring("/proxy/".length(), alias.length()));
	        tp.addProduct(m_tableConfiguration.getDstNode().getProductCode() + "/FP", id);
		}
		else {
			tp.addProduct(m_tableConfiguration.getDstNode().getProductCode() + "/FP");
		}
		// Always returns true.
		return true;
  }
  
  public boolean focalInstalled(){
    try {
      Parameters params=new Parameters();
      params.setParameter("product_code",m_tableConfiguration.getDstNode().getProductCode());
      params.setParameter("installation_code","FP");
      I3DbQuery xmlQuery=new I3DbQuery("GetInstallationByProductAndCode","in_in_predefined_queries.xml", params);
      // At least one matching installation row counts as installed; any failure, including a query
      // error, is treated as not installed.
      int re=xmlQuery.countAffectedRows();
      if(re>0){
        return true; 
      }
      return false;
    }
    catch(Exception e){
      return false;
    }
  }
  
  /**
   * Drops the batch without sending it, so cancelTransaction simply discards queued actions.
   */
  public void cleanup() throws PssInternalException {
    dstRequestMsgData = null;
    sr = null;
  }
  
  private SyncRequestor getRequestor() throws PssInternalException
  {
    String alias = m_tableConfiguration.getDstNode().getAlias(); 
		// Without an alias the requestor addresses the destination by product code, e.g. product
		// "AB" becomes "/product_n_code/AB/FP".
		if (alias==null) {
		  alias = "/product_n_code/"+m_tableConfiguration.getDstNode().getProductCode()+"/FP";
		}
		SyncRequestor newSyncRequestor = new  SyncRequestor(m_tableConfiguration.getDstNode().getHandlerName(), 
		                                                    alias,
		                                                    m_tableConfiguration.getIsConvert()); 	
		return newSyncRequestor;   
  }
  
  public void openTransaction() throws PssInternalException 
  {
    if (sr!=null) {
      throw new InfraException(null, "Can't open transaction (Opened transaction already exists)");
    } 
    // populate data for starting a new transaction
    dstRequestMsgData = new DstRequestMsgData(m_tableConfiguration);
    // Each transaction gets a new requestor built from the current node configuration.
    sr = getRequestor();
  }
    
  public void commitTransaction() throws PssInternalException
  {
    if (sr==null || dstRequestMsgData==null) {
      throw new InfraException(null, "Can't commit transaction (There is no opened transaction)");
    }
    // start and commit the transaction  
    sr.send(dstRequestMsgData);
    // Runs only after the send returns; if send throws, cleanup is skipped and the transaction
    // stays open until cancelTransaction clears it.
    doInternalCommit();
    cleanup();
  }
  
  /**
   * Empty hook for subclasses that need extra work after the batch is sent.
   */
  protected void doInternalCommit() throws PssInternalException
  {
  }
  
  public void cancelTransaction() throws PssInternalException
  {
    cleanup();
  }
  
  public Timestamp getDstMaxUpdateTime() throws PssInternalException
  {
  	DstRequestMsgData dbTimeData = new DstRequestMsgData(this.m_tableConfiguration);
    // action 1: get db time
    dbTimeData.addDBAction(new DBAction(1));
    SyncRequestor newSyncRequestor = getRequestor();
    // The reply is cast to Timestamp, so the destination must answer action 1 with a timestamp or
    // this throws ClassCastException.
    Object out = newSyncRequestor.send(dbTimeData);
    return (Timestamp)out;
  }  

  /**
   * Does nothing; the destination's update time is read back through getDstMaxUpdateTime rather
   * than stored here.
   */
  public void setDstMaxUpdateTime(Timestamp ts) throws PssInternalException
  {
  }
 
  public int insert(DataInterface data) throws PssInternalException
  {
    // Returns 0 when no transaction is open and 1 once the action is queued; 1 does not confirm
    // that the destination applied it.
    if (dstRequestMsgData==null) return 0;
    // action 203: insert
    dstRequestMsgData.addDBAction(203,data);
    return 1;
  }

  public int update(DataInterface data) throws PssInternalException
  {
    if (dstRequestMsgData==null) return 0;
    // action 204: update
    dstRequestMsgData.addDBAction(204,data);
    return 1;
  }

  public int delete(DataInterface data) throws PssInternalException
  {
    if (dstRequestMsgData==null) return 0;
    // action 205: delete
    dstRequestMsgData.addDBAction(205,data);
    return 1;
  }
 
  public int deleteAll() throws PssInternalException
  {
    if (dstRequestMsgData==null) return 0;
    // action 206: delete all
    dstRequestMsgData.addDBAction(206, new SimpleData());
    return 1;
  }
 
  public Integer countAll(boolean includeDeleted) throws PssInternalException 
  {
    DstRequestMsgData cd = new DstRequestMsgData(m_tableConfiguration);
    int action;
    // 207: count with deleted rows, 208: count without deleted rows
    if(includeDeleted)
      action = 207;
    else
      action = 208;
    cd.addDBAction(new DBAction(action));
    SyncRequestor newSyncRequestor = getRequestor();
    // Like getDstMaxUpdateTime, this runs outside any open transaction with its own requestor and
    // message.
    Object result = newSyncRequestor.send(cd);
    logger.fine("got back class ("+result.getClass().getName()+") content ("+result.toString()+")");
    // A null reply would already fail on the log line above with NullPointerException; a
    // non-Integer reply fails here.
    return (Integer)result;
  }

}
