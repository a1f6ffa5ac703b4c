package com.sydalia.autodiscovery.probes;

/**
 * Turns probe output into an IP to server name map.
 */
public class ServerNamesProbeParser implements ProbeParser
{

	/*
	 * Parse the results of a server names probe, one "<ip> <serverName>" per line
	 * 
	 */
	public ProbeResult parseProbeOutput(Object probeParams, String probOutput)
	{
		ServerNamesProbeResult probeResult = new ServerNamesProbeResult();
		String line = null;
		String ip = null, serverName = null;
		int spaceIndex = 0;
		
		// split each line at the first space into ip and server name, and add them
		if (probOutput != null)
		{
			// Lines are split on "\n" only, and the trim removes a trailing "\r" or other padding.
			String[] lines = probOutput.split("\n");
			for (int i = 0; i < lines.length; i++)
			{
				line = lines[i].trim();
				spaceIndex = line.indexOf(" ");
				
				if(spaceIndex > 0)
				{
					ip = line.substring(0, spaceIndex);
					serverName = line.substring(spaceIndex + 1);
				}				
				probeResult.addServer(ip, serverName);
			}
		}
		
		return probeResult;
		
	}
	
}
