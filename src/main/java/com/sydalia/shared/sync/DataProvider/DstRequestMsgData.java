/*
 * Request message built from DstMsgData, with accessors for its table config and actions and
 * helpers to append actions.
 */
package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.sync.Config.TableConfig;

import java.util.Iterator;
import java.util.List;

public class DstRequestMsgData extends DstMsgData{

	public DstRequestMsgData() {
		super();
	}
	public DstRequestMsgData(TableConfig _tc){
		super(_tc);
	}

	public Iterator<DBAction> getIterator(){
		return actionVec.iterator();
	}
	public List<DBAction> getList(){
		// Returns the live Vector, so changes made through the list change the request.
		return actionVec;
	}
	public TableConfig getTableConfig(){
		return tc;
	}

	public void addDBAction(DBAction dbAction){
		actionVec.addElement(dbAction);
	}
	public void addDBAction(int action, DataInterface data)
	{
		// Wraps an action code and its row data into a DBAction and appends it at the end.
		addDBAction(new DBAction(action, data));
	}

}
