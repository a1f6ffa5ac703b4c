/*
 * Maps each supported database vendor's resource text to its technology-code class, so that a code
 * can be created from its text name or all vendors can be listed. The lookup table is static and
 * is built by the first constructor call. Later instances share it, and both lookup methods need a
 * constructor to have run first.
 */
package com.sydalia.infra.applications.types;

import com.sydalia.db2.setup.components.types.TechnologyCodeDb2;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.types.TechnologyCodeOracle;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;
import com.sydalia.sqlserver.setup.components.types.TechnologyCodeSqlServer;
import com.sydalia.sybase.setup.components.types.TechnologyCodeSybase;

import java.util.LinkedList;

public class DatabaseVendorFactory {
	
	public static final TechnologyCodeOracle ORACLE = new TechnologyCodeOracle();
	public static final TechnologyCodeSqlServer SQLSERVER = new TechnologyCodeSqlServer();
	public static final TechnologyCodeDb2 DB2 = new TechnologyCodeDb2();
	public static final TechnologyCodeSqlServer SYBASE = new TechnologyCodeSqlServer();
	
	private static ClassesTable<TechnologyCode> m_dbNameTable = null;
	
	/**
	 * Builds the table only when no earlier instance has done so. Each key is the text returned by
	 * a fresh instance's getResourceTextSafe, mapped to that instance's class.
	 */
	public DatabaseVendorFactory() throws PssInternalException {
		
		if (m_dbNameTable == null) {
		
			ClassesTable<TechnologyCode> table = new ClassesTable<TechnologyCode>();
			table.addClassHandler(new TechnologyCodeOracle().getResourceTextSafe(), TechnologyCodeOracle.class);
			table.addClassHandler(new TechnologyCodeSqlServer().getResourceTextSafe(), TechnologyCodeSqlServer.class);
			table.addClassHandler(new TechnologyCodeDb2().getResourceTextSafe(), TechnologyCodeDb2.class);
			table.addClassHandler(new TechnologyCodeSybase().getResourceTextSafe(), TechnologyCodeSybase.class);
			
			m_dbNameTable = table;
		}
	}
	
	/**
	 * Returns an instance of the class registered under the given text. An InfraException from the
	 * table is rethrown, wrapped with a message naming this lookup.
	 */
	public TechnologyCode getByName(String codeAsString) throws PssInternalException {
		
		try {
			
			return m_dbNameTable.getClassInstance(codeAsString, true, false);
		}
		catch (InfraException e) {
			
			throw new InfraException(e, "failed creating technology code by code");
		}
	}
	
	public LinkedList<TechnologyCode> getDatabaseVendors() throws PssInternalException {
		
		LinkedList<TechnologyCode> vendors = new LinkedList<TechnologyCode>();
		// Copies every registered handler into a new list, casting each one to TechnologyCode.
		for (Object handler : m_dbNameTable.getAllHandlers()) {
			vendors.add((TechnologyCode) handler);
		}
		return vendors;
	}
}
