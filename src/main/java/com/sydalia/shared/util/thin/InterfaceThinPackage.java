package com.sydalia.shared.util.thin;

import com.sydalia.shared.exception.PssInternalException;

/**
 * Read-only view of one received package. Every accessor may throw a PssInternalException.
 */
public interface InterfaceThinPackage {
	
	/**
	 * 
	 * @return data in byte array format.
	 * @throws PssInternalException
	 */
	public byte[] getData() throws PssInternalException;
	
	/**
	 * get instance id of monitor sending server.
	 * @throws PssInternalException 
	 */
	public int getInstanceId() throws PssInternalException;
	
	/**
	 * get data as string.
	 * @throws PssInternalException
	 */
	public String getDataAsString() throws PssInternalException;
	
	/**
	 * get row package type.
	 */
	public String getType() throws PssInternalException;
	
	/**
	 * get row type version.
	 */
	public String getTypeVersion() throws PssInternalException;
	
	/**
	 * get slice size.
	 */
	public int getSliceSize() throws PssInternalException;
	
	/**
	 * Returned as a long, while the slice size is an int.
	 */
	public long getSliceTime() throws PssInternalException;

}
