/*
 * Gathers licenses from the GetAll query of in_db_licenses.xml into a linked list, one DbLicense
 * built per result row in the order the rows arrive.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.HashMap;
import java.util.LinkedList;

public class DbLicenses {
	private static final String QUERIES_FILE = "in_db_licenses.xml";

	private LinkedList<DbLicense> m_licences;
	
	public DbLicenses() {
		m_licences = new LinkedList<DbLicense>();
	}
	
	public void add(DbLicense l) {
		m_licences.add(l);
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller show up in this collection.
	 */
	public LinkedList<DbLicense> getList() {
		return m_licences;
	}
	
	/**
	 * An empty result yields an empty collection, not null.
	 */
	private static DbLicenses loadByQuery(I3DbQuery query) throws PssInternalException {
		DbLicenses result = new DbLicenses();
		while (query.skipToNextRow()) {
			HashMap<String, String> h = query.getCurrentRowValues();
			result.add(new DbLicense(h, ""));
		}
		return result;
	}
	
	public static DbLicenses loadAll() throws PssInternalException {
		I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE);
		return loadByQuery(query);
	}
}
