/*
 * Destination access that does no database work. Every update method reports one affected row, the
 * max update time is the epoch, and opening or committing only prints a line. Its request and
 * requestor fields are only ever reset, by cleanup.
 */
package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.Config.TableConfig;
import com.sydalia.shared.sync.SyncComm.SyncRequestor;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.sql.Timestamp;

public class DstCodeDbAccess implements  DstDbAccessInterface {
	TableConfig tc;
	DstRequestMsgData dstRequestMsgData=null;
	SyncRequestor sr=null;
	
	public DstCodeDbAccess(TableConfig _tc) {
		tc=_tc;
	}
	
	public boolean isValid() {
		return true;
	}
	// ======== Connection manage methods ========	
	public void cleanup() throws PssInternalException {
		dstRequestMsgData = null;
		sr = null;
	}
	public void openTransaction() throws PssInternalException {
		System.out.println("OpenTransaction");
	}
	public void commitTransaction() throws PssInternalException {
		System.out.println("CommitTransaction");
	}
	public void cancelTransaction() throws PssInternalException	{
	}
    // ========= DST select methods ===============
	public Timestamp getDstMaxUpdateTime() throws PssInternalException {
		// Timestamp(0) is the epoch, so any positive timestamp is later than it.
		return new Timestamp(0);
		
	}
	public void setDstMaxUpdateTime(Timestamp ts) throws PssInternalException {
	}

	// ========= DST update methods ===============
	public int insert(DataInterface data) throws PssInternalException {
		return 1;
	}
	public int update(DataInterface data) throws PssInternalException{
		return 1;
	}
	public int delete(DataInterface data) throws PssInternalException {
		return 1;
	}
	public int deleteAll() throws PssInternalException {
		return 1;
	}
	public Integer countAll(boolean includeDeleted) throws PssInternalException {
		return new Integer(1);
	}
	public boolean setDependencies(TaskParameters taskParameters) {
        // Returning false means this side never reports taking the dependencies, so
        // DbAccessMgr.setDependencies returns the source side's answer.
        return false;
    }
}
