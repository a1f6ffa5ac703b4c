package com.sydalia.autodiscovery.client;

import com.sydalia.autodiscovery.engine.DiscoverServerParams;

/**
 * ADSession defines AD client session
 *
 */
public interface ADSession 
{
	 /**
	  * Runs a legacy detector
	 * @param 	serverName - The detected server name
	 * @param 	detector - The detector type to run
	 * @param 	stringInputStream - In case that xmlInputStream is false, will use this string as a detector arguments 
	 * @param	xmlInputStream - true if the method should use the provided XML String snippet; false, otherwise
	 * @return String - A formatted data of the detector run data according to the parsers types.
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public String getLegacyDetectorResult(String serverName, String detector, String stringInputStream, boolean xmlInputStream) throws ADException;

	/**
	 * Runs a legacy detector
	 * @param 	hostId - i3 host id
	 * @param 	serverName - The detected server name
	 * @param 	detector - The detector type to run
	 * @param 	stringInputStream - In case that xmlInputStream is false, will use this string as a detector arguments 
	 * @param	xmlInputStream - true if the method should use the provided XML String snippet; false, otherwise
	 * @return String - A formatted fitted data of the detector run data according to the parsers types.
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public String getLegacyDetectorResult(Integer hostId, String serverName, String detector, String stringInputStream, boolean xmlInputStream) throws ADException;
	
	/**
	 * Discover a set of servers.
	 * 
	 * @param discoverParams A set of DiscoverServerParams.
	 * @throws ADException
	 */
	public void discoverServers(DiscoverServerParams[] discoverParams) throws ADException;
	
	/**
	 * Verifies the provided detector type and XML parsers and calls the verify command on the target server
	 * @param 	serverName - The detected server name
	 * @param 	detectorType - the detector type that AD should run
	 * @param 	stringInputStream - In case that xmlInputStream is false, will use this string as a detector arguments
	 * @param	xmlInputStream - true if the method should use the provided XML String snippet; false, otherwise
	 * @return String - A formatted verification data of the detector's detect and parse methods.
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public String verify(String serverName, String detectorType, String stringInputStream, boolean xmlInputStream) throws ADException;
	
	/**
	* Verifies the server credentials
	 * @param hostName - Target server host name
	 * @param osType - The target server OS
	 * @param userName - The username
	 * @param password - The password
	 */
	public void verifyServerCredentials(String hostName , String osType ,
										String userName, String password) throws ADException;
	
	/**
	 * Closes this client session
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public void close() throws ADException;

	/**
	 * 	Cancels all active discover tasks.
	 * 
	 */
	public void cancelDiscoverTasks() throws ADException;
	
	/**
	 * Returns timeout for queries
	 * @return timeout in milliseconds
	 */
	public long getRequestTimeout();
	
	/**
	 * Return the cache timeout
	 * @return timeout in milliseconds
	 */
	public long getCacheTimeout();
	
	/**
	 * Set timeout values for this session
	 */
	public void setTimeoutValues(long requestTimeout, long cacheTimeout);

	public final static String TECHNOLOGY_ORACLE = "oracle";
	public final static String TECHNOLOGY_SQL_SERVER = "sqlServer";
	public final static String TECHNOLOGY_DOT_NET = "dotnet";
	public final static String TECHNOLOGY_DB2 = "db2";
	public final static String TECHNOLOGY_SAP = "SAP";
	
	public final static String TECHNOLOGY_ALL = "All";
	
	public final static String OS_TYPE_WINDOWS = "windows";
	public final static String OS_TYPE_UNIX = "unix";
}
