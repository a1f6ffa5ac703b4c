/*
 * Factory mapping the database name of each OS flavor to its class, built once into a static
 * table.
 */
package com.sydalia.infra.setup.core.types.os.flavors;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

public class FactoryOsFlavor {
	
	public static final OsFlavorOther OTHER = new OsFlavorOther();
	public static final OsFlavorUnix UNIX = new OsFlavorUnix();
	public static final OsFlavorWindows WINDOWS = new OsFlavorWindows();

	private static ClassesTable<OsFlavor> m_dbNameTable = null;
	
	/**
	 * The table is filled in the constructor, so getByDbName needs an instance first; each flavor
	 * is registered under the value of its own getDbName.
	 */
	public FactoryOsFlavor() {
		if (m_dbNameTable == null) {
			ClassesTable<OsFlavor> table = new ClassesTable<OsFlavor>();
			table.addClassHandler(new OsFlavorUnix().getDbName(), OsFlavorUnix.class);
			table.addClassHandler(new OsFlavorWindows().getDbName(), OsFlavorWindows.class);
			table.addClassHandler(new OsFlavorOther().getDbName(), OsFlavorOther.class);
			m_dbNameTable = table;
		}
	}
	
	public OsFlavor getByDbName(String p_dbName) throws PssInternalException {
		try {
			return m_dbNameTable.getClassInstance(p_dbName, true,false);
		}
		catch(InfraException e) {
			throw new InfraException(e,"failed creating os flavor by db name");
		}
	}

}
