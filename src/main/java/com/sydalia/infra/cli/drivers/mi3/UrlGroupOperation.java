/*
 * Defines the three URL group operations as fixed codes, and produce maps an operation string to
 * one of them through a table built on first use.
 */
package com.sydalia.infra.cli.drivers.mi3;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.factory.ObjectsTable;

public class UrlGroupOperation extends Code {

	public static final UrlGroupOperation SET = new UrlGroupOperation("set");
	public static final UrlGroupOperation DELETE = new UrlGroupOperation("delete");
	public static final UrlGroupOperation LIST = new UrlGroupOperation("list");
	
	private static ObjectsTable <UrlGroupOperation> m_operations =  null;
	
	private UrlGroupOperation(String operation) {
		super(operation);
	}
	
	public static UrlGroupOperation produce(String operation) 
		throws PssInternalException {
		// The table is filled in a local variable and only then assigned, so a non-null
		// m_operations is already fully filled.
		if (m_operations == null) {
			ObjectsTable <UrlGroupOperation> operations = new ObjectsTable <UrlGroupOperation> ();
			operations.addType(SET);
			operations.addType(LIST);
			operations.addType(DELETE);
			m_operations = operations;	
		}
		return m_operations.get(operation);
	}
	
}
