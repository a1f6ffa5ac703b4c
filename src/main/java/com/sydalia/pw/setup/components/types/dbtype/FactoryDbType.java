/*
 * Maps database type codes to their classes. The first instance created fills a static table,
 * shared by all instances, with the Oracle and SQL Server types, keyed by each type's own getCode
 * value. getByName then asks that table for an instance of the class registered under a name.
 */
package com.sydalia.pw.setup.components.types.dbtype;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

public class FactoryDbType {

	private static ClassesTable<DbType> m_types=null;
	
	public FactoryDbType() {
		if (m_types==null){
			ClassesTable<DbType> types=new ClassesTable<DbType>();
			types.addClassHandler(new DbTypeOracle().getCode(), DbTypeOracle.class);
			types.addClassHandler(new DbTypeSqlServer().getCode(), DbTypeSqlServer.class);
			// The table is assigned to the static field only after both entries are in it.
			m_types=types;
		}
	}
	
	public DbType getByName(String name) throws PssInternalException {
		return m_types.getClassInstance(name,true, false);
	}
	
}
