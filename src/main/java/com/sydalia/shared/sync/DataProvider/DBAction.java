/*
 * Pairs an integer action code with the row data it applies to; the one-argument constructor
 * leaves the data null.
 */
package com.sydalia.shared.sync.DataProvider;

public class DBAction {
	/**
	 * db access actions 
	 */
	public DataInterface data;
	public int action;

	public DBAction() {}
	public DBAction(int _action, DataInterface _data) {
		action=_action;
		data=_data;
	}
	public DBAction(int _action) {
		this(_action,null);
	}
	public int getAction() {return action;}
	public DataInterface getdata() {return data;}
}
