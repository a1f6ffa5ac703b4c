/*
 * Defines the four origins an action item can have and maps text codes to them. On first use,
 * produce builds a lookup table in which each origin answers to its own code. Setup mode codes are
 * folded in, so install and edit map to INSTALL and uninstall maps to UNINSTALL. UPDATE is
 * registered as the table's default.
 */
package com.sydalia.infra.actionitem.core;

import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.factory.ObjectsTable;

public class ActionItemOrigin extends Code {

	public static final ActionItemOrigin INSTALL = new ActionItemOrigin("INSTALL");
	public static final ActionItemOrigin UNINSTALL = new ActionItemOrigin("UNINSTALL");
	public static final ActionItemOrigin IVP = new ActionItemOrigin("IVP");
	public static final ActionItemOrigin UPDATE = new ActionItemOrigin("UPDATE");
	
	private static ObjectsTable<ActionItemOrigin> m_types = null;
	
	public static ActionItemOrigin produce(String val) throws PssInternalException {
		if (m_types == null) {
			ObjectsTable<ActionItemOrigin> types = new ObjectsTable<ActionItemOrigin>();
			
			types.addType(INSTALL);
			types.addTypeForAnotherCode(FactorySetupMode.INSTALL.getCode(), INSTALL);
			// An edit setup mode code resolves to INSTALL, just as an install does.
			types.addTypeForAnotherCode(FactorySetupMode.EDIT.getCode(), INSTALL);
			
			types.addType(UNINSTALL);
			types.addTypeForAnotherCode(FactorySetupMode.UNINSTALL.getCode(), UNINSTALL);
			
			types.addType(IVP);
	
			types.addType(UPDATE);
			
			// UPDATE is also registered as the default entry; IVP and UPDATE have no setup mode
			// aliases.
			types.addTypeDefault(UPDATE);
			
			// The field is assigned only after every entry has been added to the local table.
			m_types = types;
		}
		return m_types.get(val);
	}
		
	private ActionItemOrigin(String s_code) {
		super(s_code);
	}
	
	@Override protected String getResourceTextPrefix() { return "IN_ACTION_ITEM_ORIGIN_"; }	
}
