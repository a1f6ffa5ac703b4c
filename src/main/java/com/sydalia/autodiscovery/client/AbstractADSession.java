package com.sydalia.autodiscovery.client;

import com.sydalia.autodiscovery.engine.DiscoverServerParams;

public abstract class AbstractADSession implements ADSession 
{
	protected abstract ADManagerService getADManagerService() throws ADException;
	
	private ADSessionProperties m_adSessionProperties;
	public AbstractADSession(ADSessionProperties sessionProperties)
	{
		m_adSessionProperties = sessionProperties;
	}
	
	public void setTimeoutValues(long requestTimeout, long cacheTimeout)
	{
		m_adSessionProperties.setRquestTimeout(requestTimeout);
		m_adSessionProperties.setCacheTimeout(cacheTimeout);
	}
	
	/**
	 * For internal use
	 * @return the session properties
	 */
	protected ADSessionProperties getADSessionProperties()
	{
		return m_adSessionProperties;
	}
	
	
	public long getRequestTimeout() {
		return m_adSessionProperties.getRequestTimeout();
	}
	
	public long getCacheTimeout() {
		return m_adSessionProperties.getCacheTimeout();
	}
	
	/**
	 * Closes this client session
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public void close() throws ADException
	{	
	}
	
	/**
	 * Runs a legacy detector
	 * @param 	serverName - The detected server name
	 * @param 	detectorType - The detector type to run
	 * @param 	stringInputStream - In case that xmlInputStream is false, will use this as a detector arguments 
	 * @param	xmlInputStream - true if the method should use the provided XML String snippet; false, other wise
	 * @return String - A formatted fitted data of the detector run data according to the parsers types.
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public String getLegacyDetectorResult(String serverName, String detectorType, String stringInputStream, boolean xmlInputStream) throws ADException
	{
		return getLegacyDetectorResult (null, serverName, detectorType, stringInputStream, xmlInputStream);
	}
	
	/**
	 * Runs a legacy detector
	 * @param 	hostId - i3 host Id
	 * @param 	serverName - The detected server name
	 * @param 	detectorType - The detector type to run
	 * @param 	stringInputStream - In case that xmlInputStream is false, will use this as a detector arguments 
	 * @param	xmlInputStream - true if the method should use the provided XML String snippet; false, other wise
	 * @return String - A formatted fitted data of the detector run data according to the parsers types.
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public String getLegacyDetectorResult(Integer hostId, String serverName, String detectorType, String stringInputStream, boolean xmlInputStream) throws ADException
	{
		LegacyDetectorParams legacyCommand = new LegacyDetectorParams(hostId,serverName, detectorType, stringInputStream, xmlInputStream);
		return getADManagerService().getLegacyDetectorResult(m_adSessionProperties, legacyCommand);
	}
	
	
	/**
	 * Verifies the provided detector type and XML parsers and calls the verify command on the target server
	 * @param 	serverName - The detected server name
	 * @param 	detectorType - the detector type that AD should run
	 * @param 	stringInputStream - In case that xmlInputStream is false, will use this as a detector arguments
	 * @param	xmlInputStream - true if the method should use the provided XML String snippet; false, other wise
	 * @return String - A formatted verification data of the detector's detect and parse methods.
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public String verify(String serverName, String detectorType, String stringInputStream, boolean xmlInputStream) throws ADException
	{
		LegacyDetectorParams legacyCommand = new LegacyDetectorParams(serverName, detectorType, stringInputStream, xmlInputStream);
		String result = getADManagerService().verify(m_adSessionProperties, legacyCommand);
		
		return result;
	}
	
	/**
	* Verifies the server credentials
	 * @param hostName - Host Name
	 * @param osType - Target host OS type
	 * @param userName - The username
	 * @param password - The password
	 */
	public void verifyServerCredentials(String hostName , String osType , String userName, String password) throws ADException
	{
		getADManagerService().verifyServerCredentials(hostName, osType , userName, password);
	}
	
	/**
	 * 	Discover a set of servers.
	 * 
	 * @param discoverParams A set of DiscoverServerParams.
	 * @throws ADException
	 */
	public void discoverServers(DiscoverServerParams[] discoverParams) throws ADException
	{
		getADManagerService().discoverServers(m_adSessionProperties, discoverParams);
	}

	/**
	 * 	Cancels all active discover tasks.
	 * 
	 */

	public void cancelDiscoverTasks() throws ADException
	{
		getADManagerService().cancelDiscoverTasks();
	}	
}
