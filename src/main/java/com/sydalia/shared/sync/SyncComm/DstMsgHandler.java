/*
 * Runs a destination request as one transaction. The message's actions are applied in order
 * through the DstDbAccessInterface methods that subclasses supply, then committed. Any failure
 * cancels the transaction and surfaces as an InfraException. initHandler and cleanHandler bracket
 * each message so subclasses can create and release per-request resources. The table configuration
 * stored by recieve is used for logging.
 */
package com.sydalia.shared.sync.SyncComm;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.DataProvider.DBAction;
import com.sydalia.shared.sync.DataProvider.DstAnswerMsgData;
import com.sydalia.shared.sync.DataProvider.DstDbAccessInterface;
import com.sydalia.shared.sync.DataProvider.DstRequestMsgData;

import java.sql.Timestamp;

public abstract class DstMsgHandler extends  ComMsgRequestServer 
	implements DstDbAccessInterface
{
	
	/**
	 * Handle the data in the message 
	 * @throws PssInternalException
	 */
	@Override
	public Object handleMsg(DstRequestMsgData msg)	throws PssInternalException {
		// Called before the try, so a failure here skips the finally block and neither cleanup nor
		// cleanHandler runs.
		initHandler(msg);
		try 	{
			logger.fine("SrcMsgHandler - Handling message"+" ~"+ "SourceHandler: " + this.tc.getSrcNode().getHandlerName()+"~"+ "SourceTable: " + this.tc.getSrcNode().getTableName()+"~"+ "SourceConnectionPool: " + this.tc.getSrcNode().getConnectionPool()+"~"+ "DestinationHandler: " + this.tc.getDstNode().getHandlerName()+"~"+ "DestinationTable: " + this.tc.getDstNode().getTableName()+"~"+ "DestinationConnectionPool: " + this.tc.getDstNode().getConnectionPool()+"~");
			
			openTransaction();
			
			// Actions run in list order, and codes without a case are skipped. The read actions 1,
			// 207 and 208 commit and return at once. For [203, 203, 207], two rows are inserted
			// and the count is returned; for [1, 203], the timestamp is returned and the insert
			// never runs.
			for (DBAction dbAction : msg.getList()) {
				Integer count;
				switch (dbAction.getAction()) {		
				case 1:
					logger.fine("DstMsgHandler - GET_MAX_UPDATE_TIME");
					Timestamp ts = getDstMaxUpdateTime();
					commitTransaction();
					return ts;
					
				case 203:					
					logger.fine("DstMsgHandler - INSERT");
					insert(dbAction.getdata());
					break;
					
				case 204:
					logger.fine("DstMsgHandler - UPDATE");
					update(dbAction.getdata());
					break;
					
					
				case 205:
					logger.fine("DstMsgHandler - DELETE ");
					delete(dbAction.getdata());
					break;
					
				case 206:
					logger.fine("DstMsgHandler - DELETE_ALL");
					deleteAll();
					break;
					
				case 207:
					logger.fine("DstMsgHandler - COUNT_ALL_INCLUDE_DELETED");
					count = countAll(true);
					commitTransaction();
					return count;
					
				case 208:
					logger.fine("DstMsgHandler - COUNT_ALL");
					count = countAll(false);
					commitTransaction();
					return count;
				}

			}
			
			// Reached only when no read action returned early; all writes are committed together,
			// and the answer only reports success.
			commitTransaction();
			logger.fine("DstMsgHandler - Returning answer");
			return new DstAnswerMsgData(true);

		} catch (Exception e) {
                String errmsg = "error in sync";
                        String alias = tc.getDstNode().getAlias();
                        if( alias == null ) alias ="none";
                        Object[] parms = { this.tc.getSrcNode().getHandlerName(), this.tc.getSrcNode().getTableName(), this.tc.getSrcNode().getConnectionPool(), this.tc.getDstNode().getHandlerName(), this.tc.getDstNode().getTableName(), this.tc.getDstNode().getConnectionPool(), alias, errmsg };
                        logger.config("1001100", errmsg, parms, e);
                // The rethrow inside this try is caught by the catch below, so cleanup runs
                // more than once on failure and must tolerate that. If cancelling fails, the cancel error
                // is thrown in place of the original.
                try {
                	cancelTransaction();
    				cleanup();
    				
				if (e instanceof InfraException)
					throw (InfraException)e;
				else
					throw new InfraException(e,"sync error");
				
			} catch (Exception cancelErr) {
				cleanup();
				if (cancelErr instanceof InfraException)
					throw (InfraException)cancelErr;
				else
					throw new InfraException(cancelErr,"sync error");
			}
    	} finally {
    		// cleanup runs before cleanHandler so subclasses can still reach their resources while
    		// releasing them.
    		cleanup();
    		cleanHandler(msg);
    	}
	}

	/**
	 * Initialize the implementation 
	 * @throws PssInternalException
	 */
	protected void initHandler(DstRequestMsgData msg) throws PssInternalException
	{
		// Empty
	}
	
	/**
	 * Clean the implementation 
	 * @throws PssInternalException
	 */
	protected void cleanHandler(DstRequestMsgData msg) throws PssInternalException
	{
		// Empty
	}
	
	@Override
	public Integer countAll(boolean includeDeleted)
			throws PssInternalException
	{
		// Default for handlers that do not count; codes 207 and 208 then answer -1.
		return new Integer(-1);
	}


}
