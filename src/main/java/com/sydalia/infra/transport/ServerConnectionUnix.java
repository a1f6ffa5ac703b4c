/*
 * Unix connection that finds the platform by running uname on the host and mapping the text to an
 * OsType. It measures a folder's free space by assigning the folder to a shell variable and
 * running a df or bdf pipeline that prints "FREE:" followed by the free kilobytes.
 * getFreeSpaceKbWorker gets that pipeline from getFreeSpaceCommand, which first calls
 * getPlatformOsString. It then parses the number after the last marker, and the base class wraps
 * any failure. One free-space check runs several remote commands.
 */
package com.sydalia.infra.transport;

import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.infra.setup.core.types.os.types.OsTypeSunOs;
import com.sydalia.infra.setup.core.types.os.types.OsTypeSunX86;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/***************************************************************************************************/
/***************************************************************************************************/
public class ServerConnectionUnix extends ServerConnection
{	
	//===========================================================================
	// members
	//===========================================================================
	private String m_host;
	
	/***********************************************************************/
	public ServerConnectionUnix (String host, String user, String password) throws PssInternalException
	{
		// No server id and no enforced secured session.
		this(null, host, user, password, false);
	}
	
	/***********************************************************************/
	public ServerConnectionUnix (String host, String user, String password, boolean enforceSecuredSession) throws PssInternalException
	{
		this(null, host, user, password, enforceSecuredSession);
	}
	
	/***********************************************************************/
	public ServerConnectionUnix (Integer serverId, String host, String user, String password) throws PssInternalException
	{
		this(serverId, host, user, password, false);
	}
	
	/***********************************************************************/
	public ServerConnectionUnix (Integer serverId, String host, String user, String password, boolean enforceSecuredSession) throws PssInternalException
	{
		//
		// base
		//
		super(serverId, "unix", host, user, password, enforceSecuredSession, false);
		
		//
		// save members
		//
		m_host = host;
	}
	
	//===========================================================================
	// getPlatformOsString
	//===========================================================================
	public String getPlatformOsString() throws PssInternalException
	{
		//
		// get platform
		//
		String platform = "";
		
		//
		// run command
		//
		try
		{
			// Prints "s390" on s390 hardware, and otherwise the kernel name from uname -s.
			platform = runCommand("uname -a|grep s390 > /dev/null && echo s390 || uname -s");
		}
		catch(Exception e)
		{
			InfraException transportException = new InfraException(e, "failed getting os"); 
			
			if(transportException.setErrorNumberIfNotSet(17535))
			{
				transportException.setParameter("server", m_host);
				transportException.setParameter("internal", e.getMessage());
			}
			
			throw transportException;
		}
		
		//
		// parse
		//
		platform = platform.replace('\r', ' ');
		// Line breaks become spaces, so the trim removes the trailing newline.
		platform = platform.replace('\n', ' ');
		
   	platform = platform.trim();
   	
   	// Only text before a '/' found after the first character is kept: "abc/def" becomes "abc".
   	int delChar = platform.indexOf('/');
   	
   	if(delChar > 0)
   		platform = platform.substring(0, delChar);
		
		//
		// check if solaris
		//
		if(platform.indexOf(new OsTypeSunOs().getDbName()) != -1)
		{
			// get processor
			String processor = runCommand("uname -p");
			
			// A Solaris host whose processor output lacks "sparc" is reported with the SunX86
			// name. Otherwise the SunOS name stays.
			if(processor.indexOf("sparc") == -1)
			{
				// must be on a X86
				platform = new OsTypeSunX86().getDbName();
			}
		}
		
		//
		// return platform
		//
		return platform;
	}
	
	/***********************************************************************/	
	@Override
	public OsType getPlatformOs() throws PssInternalException
	{
		// The detected text is looked up by its DB name.
		return (new FactoryOsType().getByDbName(getPlatformOsString()));
	}
	
	//===========================================================================
	// getFreeSpaceCommand
	//===========================================================================
	private String getFreeSpaceCommand(String folder) throws PssInternalException
	{
		//
		// get platform
		//
		String platform = getPlatformOsString();
		
		//
		// build check command
		//
		runCommand("CHECK_FOLDER=" + quoteForShell(folder));
		
		//
		// run command
		//
		String command;
		
		// Each sed call replaces leading columns with "FREE:" and then cuts from the next space.
		// Three columns are dropped for HP and the default, so "/dev/sda1 1000 400 600 40% /"
		// becomes "FREE:600". AIX drops two columns. The pipeline reads $CHECK_FOLDER, which the
		// earlier command assigned.
		if(platform.equals(FactoryOsType.HP.getDbName()))
			command = "bdf $CHECK_FOLDER|tail -1|sed 's/[^ ]*[ ]*[^ ]*[ ]*[^ ]*[ ]*/FREE:/'|sed 's/ .*//'";
		else if(platform.equals(FactoryOsType.AIX.getDbName()))
			command = "df -k $CHECK_FOLDER|tail -1|sed 's/[^ ]*[ ]*[^ ]*[ ]*/FREE:/'|sed 's/ .*//'";
		else
			command = "df -k $CHECK_FOLDER|tail -1|sed 's/[^ ]*[ ]*[^ ]*[ ]*[^ ]*[ ]*/FREE:/'|sed 's/ .*//'";
		
		return command;
	}
	
	//===========================================================================
	// quoteForShell
	//===========================================================================
	private static String quoteForShell(String value)
	{
		if(value == null)
			return "''";
		
		// Each single quote closes, escapes and reopens the quoting: O'Neil becomes 'O'\''Neil'.
		// Null gives an empty quoted string.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	
	//===========================================================================
	// getFreeSpaceKbWorker 
	//===========================================================================
	@Override
	public long getFreeSpaceKbWorker(String folder) throws PssInternalException
	{
		//
		// get free space
		//
		String result = runCommand(getFreeSpaceCommand(folder));
		
		// The last marker is used, so any earlier text in the output is ignored.
		int freePosition = result.lastIndexOf("FREE:");
		
		// At least one character must follow the five-character marker.
		if(freePosition < 0 || freePosition + 5 >= result.length())
		{
			throw new InfraException(null, "failed parsing free space size (" + result + ") on server (" + m_host + ")");
		}
		
		// Surrounding whitespace, such as a trailing newline, is dropped before parsing.
		String free = result.substring(freePosition + 5).trim();
		
		try
		{
			// The value is in kilobytes, as df -k reports. Non-numeric text raises InfraException
			// with the raw output.
			return Long.parseLong(free);
		}
		catch(NumberFormatException e)
		{
			throw new InfraException(e, "failed parsing free space size (" + result + ") on server (" + m_host + ")");
		}
	}
}
/***************************************************************************************************/
/***************************************************************************************************/
