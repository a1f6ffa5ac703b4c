package com.sydalia.autodiscovery.client;

import com.sydalia.autodiscovery.engine.DiscoverServerParams;

public interface ADManagerService  
{
	/** 
	 * Starts AD and data collectors. This method should be called by clients who wants 
	 * to start AD in stand alone JVM before any other ADService method. 
	 * (see ADClientConfig.getADCilenConfig().isADStandaloneJVM()).
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public void startAD() throws ADException;
	
	/** 
	 * Shutdown AD and data collectors. This method should be called by clients who wants 
	 * to close AD in stand alone JVM.
	 * (see ADClientConfig.getADCilenConfig().isADStandaloneJVM()).
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public void shutdownAD() throws ADException;	
	
	/**
	 * Returns formatted data based on the provided detector command
	 * @param 	sessionProperties - AD client session properties 
	 * @param 	legacyCommand - the detector command that AD should run
	 * @return String - A formatted data of the detector run data according to the parsers types.
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */	
	public String getLegacyDetectorResult(ADSessionProperties sessionProperties,LegacyDetectorParams legacyCommand) throws ADException;
    

	/**
	 * Verifies the provided detector command and calls the verify command on the target server
	 * @param 	sessionProperties - AD client session properties 
	 * @param 	legacyCommand - the detector command that AD should run
	 * @return String - A formatted verification data of the detector's detect 
	 * and parse methods.
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public String verify(ADSessionProperties sessionProperties,LegacyDetectorParams legacyCommand)  throws ADException;

	/**
	* Verifies the server credentials
	 * @param hostDisplayName - Host display name
	 * @param detectorType - The target server type
	 * @param username - The username
	 * @param password - The password
	 */
	public void verifyServerCredentials(String hostDisplayName,
										String detectorType,
										String username, 
									    String password) throws ADException;
	
	/**
	 * Notify AD that the target server's listener was installed
	 * 
	 * @param hostName - The target server host name
	 * @param aPort The port where the listener is listening to
	 * @param agentDescription The distribution agent description
	 * @param agentPath The agent's installation path
	 * @param aSysVersion The agent's distributed version
	 * @param aComponentName The component name
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public void i3ListenerInstalled(String hostName,
			int aPort, String agentDescription, String agentPath,
			String aSysVersion, String aComponentName) throws ADException;

	/**
	 * Notify AD that the target server's listener was installed
	 * 
	 * @param hostId - The target server host id
	 * @param hostName - The target server host name
	 * @param aPort The port where the listener is listening to
	 * @param agentDescription The distribution agent description
	 * @param agentPath The agent's installation path
	 * @param aSysVersion The agent's distributed version
	 * @param aComponentName The component name
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public void i3ListenerInstalled(Integer hostId, String hostName,
			int aPort, String agentDescription, String agentPath,
			String aSysVersion, String aComponentName) throws ADException;
	
	/**
	 * Notify AD that the target server's listener was removed
	 * 
	 * @param aServer The target server
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public void i3ListenerRemoved(String aServer) 	throws com.sydalia.autodiscovery.client.ADException;
	
	/**
	 * Notify AD that the target server's listener was removed
	 * 
	 * @param hostId The target server host id
	 * @param aServer The target server
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public void i3ListenerRemoved(Integer hostId, String aServer) 	throws com.sydalia.autodiscovery.client.ADException;
	
	/**
	 * Renames the target server's name
	 * 
	 * @param aActiveName The target server
	 * @param aNewName The target server's new name
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public void renameI3Listener(String aActiveName, String aNewName)   throws com.sydalia.autodiscovery.client.ADException;
	
	/**
	 * Renames the target server's name
	 * 
	 * @param hostId The target server host id
	 * @param aActiveName The target server
	 * @param aNewName The target server's new name
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public void renameI3Listener(Integer hostId, String aActiveName, String aNewName) throws com.sydalia.autodiscovery.client.ADException;

	/**
	 * Notify AD that the target server's listener is being renamed
	 * 
	 * @param aActiveName The target server
	 * @param aNewName The target server's new name
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public void startRenamingI3Listener(String aActiveName, String aNewName)   throws com.sydalia.autodiscovery.client.ADException;
	
	/**
	 * Notify AD that the target server's listener is being renamed
	 * 
	 * @param hostId The target server host id
	 * @param aActiveName The target server
	 * @param aNewName The target server's new name
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public void startRenamingI3Listener(Integer hostId, String aActiveName, String aNewName)   throws com.sydalia.autodiscovery.client.ADException;
	
	/**
	 * Waits for AD internal and data collectors to startup
	 * @exception com.sydalia.autodiscovery.client.ADException
	 */
	public void waitForADStartup() throws ADException;
	
	public void discoverServers(ADSessionProperties sessionProperties, DiscoverServerParams[] discoverArgs) throws ADException;
	
	public void cancelDiscoverTasks();
	
	public void i3ProxyAttached() throws ADException;
	
	public void i3ProxyDetached() throws ADException;
	
	public void i3FocalPointMoved() throws ADException;
}
