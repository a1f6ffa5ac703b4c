/*
 * Receives source-side sync requests, runs their first action against the data source and answers
 * with a timestamp, a count or the matching rows. recieve checks the message type and wraps
 * failures. handleMsg sets the table configuration through initHandler and picks the first action.
 * handleAction opens and commits a transaction for that single read. Subclasses supply the
 * SrcDbAccessInterface operations. On a failure after initialization, the transaction is cancelled
 * and cleaned up before an InfraException is thrown.
 */
package com.sydalia.shared.sync.SyncComm;

import com.sydalia.shared.ObjectCom.ComMsgServer;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.sync.Config.TableConfig;
import com.sydalia.shared.sync.DataProvider.DBAction;
import com.sydalia.shared.sync.DataProvider.DataInterface;
import com.sydalia.shared.sync.DataProvider.SrcAnswerMsgData;
import com.sydalia.shared.sync.DataProvider.SrcDbAccessInterface;
import com.sydalia.shared.sync.DataProvider.SrcRequestMsgData;

import java.sql.Timestamp;
import java.util.Iterator;

public abstract class SrcMsgHandler 
extends ComMsgServer
implements SrcDbAccessInterface
{
		
	private static Logger logger=LogService.loadLogger("com.sydalia.shared.sync",null,"IN","INBA",null,null,false,"infra.sync");	
	/**
	 * Table configuration of the message being handled. It is set by initHandler and read for
	 * logging and for building row answers.
	 */
	TableConfig tc;
	
	@Override
	public Object recieve(Object data) throws Exception   {
		Object	ans;
		
		// Every exception leaving this block is wrapped once more in a new InfraException,
		// including the InfraException thrown by the inner catch or by the type check, so callers
		// receive an InfraException for any failure.
		try {
			if (data instanceof SrcRequestMsgData) {
				try{
					logger.fine("SrcMsgHandler - request recieved ");
					ans=handleMsg((SrcRequestMsgData)data);
				}catch (Exception e) {
					String errmsg = "error in synccom - source side";	
						String alias = tc.getDstNode().getAlias();
						if( alias == null ) alias ="none";
						Object[] parms = { this.tc.getSrcNode().getHandlerName(), this.tc.getSrcNode().getTableName(), this.tc.getSrcNode().getConnectionPool(), this.tc.getDstNode().getHandlerName(), this.tc.getDstNode().getTableName(), this.tc.getDstNode().getConnectionPool(), alias, errmsg };
						logger.config("1001100", errmsg, parms, e);
					if (e instanceof InfraException)
						throw (InfraException)e;
					else
						throw new InfraException(e,"sync error");
				}
			}else {
				throw new InfraException(null,"Instance recieved is not recognized by the src handler");
			}

		} catch (Exception e) {
				throw new InfraException(e,"sync error");
		}

		return ans;
	}


	/**
	 * Handles the first action of the message and returns its result.
	 * 
	 * @throws PssInternalException
	 */
	public Object handleMsg(SrcRequestMsgData msg)
			throws PssInternalException 
	{
		// Initialize the implementation
		boolean initDone = false;
		try {
			initHandler(msg);
			initDone = true;

			logger.fine("SrcMsgHandler - Handling message"+" ~"+ "SourceHandler: " + this.tc.getSrcNode().getHandlerName()+"~"+ "SourceTable: " + this.tc.getSrcNode().getTableName()+"~"+ "SourceConnectionPool: " + this.tc.getSrcNode().getConnectionPool()+"~"+ "DestinationHandler: " + this.tc.getDstNode().getHandlerName()+"~"+ "DestinationTable: " + this.tc.getDstNode().getTableName()+"~"+ "DestinationConnectionPool: " + this.tc.getDstNode().getConnectionPool()+"~");

			// only one action is handled
			Iterator<?> dbActionIter=msg.getIterator();
			// An empty message answers success without opening a transaction; otherwise only the
			// first action reaches handleAction.
			if (dbActionIter.hasNext()) {
				DBAction dbAction=(DBAction)dbActionIter.next();
				return handleAction(dbAction);
			} else {
				logger.log(Level.FINE, "SrcMsgHandler - Returning answer ~");
				return new SrcAnswerMsgData(true);
			}
		} catch (Exception e) {
			String errmsg = "error in synccom - source side";
				Object[] parms = { this.tc.getSrcNode().getHandlerName(),
						this.tc.getSrcNode().getTableName(),
						this.tc.getSrcNode().getConnectionPool(),
						this.tc.getDstNode().getHandlerName(),
						this.tc.getDstNode().getTableName(),
						this.tc.getDstNode().getConnectionPool(), errmsg };
				logger.config("1001100", errmsg, parms, e);
			// Before initialization finishes, no transaction has been opened, so the error is
			// rethrown without calling cancelTransaction or cleanup.
			if (!initDone) {
				if (e instanceof InfraException)
					throw (InfraException)e;
				else
					throw new InfraException(e,"sync error");
			}
			// The rethrow inside this try is caught by the catch below, so cleanup always runs
			// twice on a failure after initialization and must tolerate that. If cancelling fails,
			// the cancel error is thrown in place of the original.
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
		}
	}

	

	/**
	 * Returns a Timestamp for code 1, an Integer for codes 104 and 105, and a SrcAnswerMsgData for
	 * every other code.
	 */
	protected Object handleAction (DBAction dbAction) throws PssInternalException {
			
		Integer count;
		
		// Each case opens and commits its own transaction, and a code without a case falls through
		// to a plain success answer. The count codes are ordered differently from the destination
		// side: here 104 excludes deleted rows and 105 includes them.
		switch (dbAction.getAction()) {
			
		case 1:
			{ 
				logger.fine("SrcMsgHandler - GET_MAX_UPDATE_TIME"+" ~");
				this.openTransaction();
				Timestamp ts = getSrcMaxUpdateTime();
				this.commitTransaction();
				return ts;
		}
				
		case 101:
			{ 
				logger.fine("SrcMsgHandler - GET_All_ROWS"+" ~");							
				this.openTransaction();
				Iterator<?> iter = getAllRows();
				// The transaction is committed before the iterator is walked, so the rows are
				// copied into the answer afterwards; the answer object is built from tc.
				this.commitTransaction();
				SrcAnswerMsgData samd = new SrcAnswerMsgData(tc);
				while (iter.hasNext()) {
					DataInterface di=(DataInterface)iter.next(); 
					samd.addResult (di); // add rows to the msg object
				}
				return samd;
			}

			
		case 102:
			{ 
				logger.fine("SrcMsgHandler - GET_UPDATED_ROWS ");							
				this.openTransaction();
				// The lower bound comes from the action's MaxUpdateTime data field, which must
				// hold a Timestamp or the cast fails.
				Iterator<?> iter = getUpdatedRows((Timestamp)dbAction.getdata().getFieldValue("MaxUpdateTime"));
				this.commitTransaction();
				SrcAnswerMsgData samd = new SrcAnswerMsgData(tc);
				while (iter.hasNext()) {
					DataInterface di=(DataInterface)iter.next(); 
					samd.addResult (di); // add rows to the msg object
				}
				return samd;
			}

		case 104:
			{ 
				logger.fine("SrcMsgData - COUNT_ALL");	
				this.openTransaction();
				count = countAll(false);
				this.commitTransaction();
				return count;
	 		}
			
		case 105:
			{ 
				logger.fine("SrcMsgData - COUNT_ALL_INCLUDE_DELETED");	
				this.openTransaction();
				count = countAll(true);
				this.commitTransaction();
				return count;
	 		}
			
		} // end of switch
	
		SrcAnswerMsgData samd = new SrcAnswerMsgData(true);
		return samd;  
	}

	/**
	 * Initialize the implementation 
	 * @throws PssInternalException
	 */
	protected void initHandler(SrcRequestMsgData msg) throws PssInternalException
	{
		// Overrides must call this first, so that tc is set before handleMsg logs it and answers
		// with it.
		tc = msg.getTableConfig();
	}

	/**
	 * Clean the implementation 
	 * @throws PssInternalException
	 */
	protected void cleanHandler(SrcRequestMsgData msg) throws PssInternalException
	{
		// Empty
	}


}
