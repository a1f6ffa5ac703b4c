package com.sydalia.shared.dbms.install;

/**
 * Base of the installers of a database schema from its DDML files.
 */
public abstract class BaseSchemaInstaller
{
	/** The folder of the DDML files, relative to the install root. */
	public static final String DDMLS_FOLDER = "./products/dbms/files/tables_definition/";
}
