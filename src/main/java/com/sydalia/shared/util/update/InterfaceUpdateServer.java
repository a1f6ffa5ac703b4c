/*
 * Read-only description of a server used by update code: its id and names, installation folder,
 * port, operating system details, CPU count, bits and path separator, with every getter declared
 * to throw PssInternalException.
 */
package com.sydalia.shared.util.update;

import com.sydalia.shared.exception.PssInternalException;

public interface InterfaceUpdateServer
{
	int getId() throws PssInternalException;

	String getName() throws PssInternalException;

	String getFullName() throws PssInternalException;

	String getInstallationFolder() throws PssInternalException;

	int getPort() throws PssInternalException;

	String getOsFlavor() throws PssInternalException;

	String getOsType() throws PssInternalException;

	String getOsVersion() throws PssInternalException;

	String getOsHardwareModel() throws PssInternalException;

	int getCpus() throws PssInternalException;

	int getBits() throws PssInternalException;

	String getPathSeparator() throws PssInternalException;
}
