package com.sydalia.shared.sync.SyncComm;

import com.sydalia.shared.ObjectCom.ComMsgServer;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.sync.Config.TableConfig;
import com.sydalia.shared.sync.DataProvider.DstRequestMsgData;

/**
 * Server side for destination synchronization communications.
 * Receives DstRequestMsgData messages and passes them to the
 * abstract handleMsg method implemented by extending classes.
 */
public abstract class ComMsgRequestServer extends ComMsgServer {
	protected final static Logger logger=LogService.loadLogger("com.sydalia.shared.sync",null,"IN","INBA",null,null,false,"infra.sync");
	/**
	 * Set from each received message before handleMsg runs, so subclasses and the error log below
	 * read the configuration of the current request.
	 */
	protected TableConfig tc;
	
	/**
	 * Validates the received data and passes it to handleMsg.
	 * @throws Exception 
	 */
	@Override
	public Object recieve(Object data) throws Exception   {
		Object	ans;
		
		try {
			if (data instanceof DstRequestMsgData) {
				try{
					logger.fine("DstMsgHandler - request recieved  \r\n");
					DstRequestMsgData msg=(DstRequestMsgData)data;
					// Stored before handleMsg so that the catch block can log the source and
					// destination nodes of this table.
					tc=msg.getTableConfig();
					ans=handleMsg(msg);
				}catch (Exception e) {
					String msg = "error in sync";
					String alias = tc.getDstNode().getAlias();
					if( alias == null ) alias ="none";
					Object[] parms = { this.tc.getSrcNode().getHandlerName(), this.tc.getSrcNode().getTableName(), this.tc.getSrcNode().getConnectionPool(), this.tc.getDstNode().getHandlerName(), this.tc.getDstNode().getTableName(), this.tc.getDstNode().getConnectionPool(), alias, msg };
					logger.config("1001100", msg, parms, e);
	
					// InfraException is rethrown as is and anything else is wrapped. Either way,
					// the outer catch then wraps it once more.
					if (e instanceof InfraException)
						throw (InfraException)e;
					else
						throw new InfraException(e,"sync error");
				}
			} else {
				// Any other message type is rejected. This exception also passes through the outer
				// catch and is wrapped again.
				throw new InfraException(null,"Instance recieved is not recognized by the dst handler");
			}
		} catch (Exception e) {
				throw new InfraException(e,"sync error");
		}
			
		return ans;
	}
	
	/**
	 * Handle the data in the message 
	 * @throws PssInternalException
	 */
	public abstract Object handleMsg(DstRequestMsgData msg)	throws PssInternalException;

}
