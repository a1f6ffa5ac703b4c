/*
 * Holds a batch of destination actions for one table, stored in order in a Vector of DBAction.
 */
package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.sync.Config.TableConfig;

import java.util.Vector;

public class DstMsgData{
	/**
	 * Action codes carried by DBAction to tell the receiver which operation to perform.
	 */
	public static final int GET_MAX_UPDATE_TIME=1;
	public static final int INSERT=203;
    public static final int UPDATE=204;
    public static final int DELETE=205;
	public static final int DELETE_ALL=206;
	public static final int COUNT_ALL_INCLUDE_DELETED=207;
	public static final int COUNT_ALL=208;

	public TableConfig tc;
	public Vector<DBAction> actionVec;
	/**
	 * Constructor for DstMsgData.
	 */
	public DstMsgData() {
		// The no-argument constructor leaves tc and actionVec null.
		super();
	}
	public DstMsgData(TableConfig _tc){
		tc = _tc;
		actionVec=new Vector<DBAction>(10);
	}
	public String getConnectionPoolName()
	{
		return tc.getDstNode().getConnectionPool();
	}
}
