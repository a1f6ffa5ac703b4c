/*
 * Defines the three action item statuses DONE, ERROR and WAIT. It provides a lazily built table
 * that turns text into a status, and a helper that prints the statuses as a filter rowset.
 */
package com.sydalia.infra.actionitem.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.factory.ObjectsTable;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.PrintStream;

public class ActionItemStatus extends Code {

	public static final ActionItemStatus DONE = new ActionItemStatus("DONE");
	public static final ActionItemStatus ERROR = new ActionItemStatus("ERROR");
	public static final ActionItemStatus WAIT = new ActionItemStatus("WAIT");
	
	private static ObjectsTable<ActionItemStatus> m_types = null;
	
	private ActionItemStatus(String s_code) {
		super(s_code);
	}
	
	@Override protected String getResourceTextPrefix() { return "IN_ACTION_ITEM_STATUS_"; }
	
	public static void printFilter(PrintStream ps, UiLanguage lang) throws PssInternalException {
		// Passes WAIT first, then ALL followed by WAIT, ERROR and DONE in that order.
		Code.printRowset(ps, lang, WAIT, Code.ALL, WAIT, ERROR, DONE);
	}
	
	public static ActionItemStatus produce(String val) throws PssInternalException {
		if (m_types == null) {
			ObjectsTable<ActionItemStatus> types = new ObjectsTable<ActionItemStatus>();
			
			types.addType(DONE);
			types.addType(ERROR);
			types.addType(WAIT);
	
			m_types = types;
		}
		
		// The input is upper-cased before lookup, so "done", "Done" and "DONE" all resolve to
		// DONE. Unlike ActionItemOrigin, this table registers no default.
		return m_types.get(EnhancedString.upper(val));
	}	
}
