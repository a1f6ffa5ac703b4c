/*
 * Gives the JRE package files for a server and decides whether a server can run the standard JRE
 * agent. The constructor takes the transferred files filed under the key JRE from the component
 * installation of type TYPE_BA for that server. isStandardJreAgentSupported is a static rule table
 * keyed on OS type, OS version, word size and whether focal is installed.
 */
package com.sydalia.infra.files.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.shared.exception.PssInternalException;

public class JreFiles extends TransferredFiles
	{
	public static String JRE = "JAVA";
	
	public JreFiles(SetupProcess process, DbServer server) throws PssInternalException		
		{
		ComponentInstallation installation = new ComponentInstallation(RegisteredProductInfrastructure.TYPE_BA, server);
		addFiles(installation.getTransferredFiles(process, JRE));
		}

	/**
	 * Example: SUNOS 5.8 with focal gives false, while 5.10 gives true.
	 */
	public static boolean isStandardJreAgentSupported(DbServer server, boolean focalIsInstalled) throws PssInternalException
		{
		// S390 is rejected whether or not focal is installed.
		if (server.getOsType().equals(FactoryOsType.S390))
			return false;
		
		// Without focal, every OS type other than S390 is accepted, so the version checks below
		// apply only when focal is installed.
		if (focalIsInstalled == false)
			return true;
		
		if (server.getOsType().equals(FactoryOsType.SUNOS_X86))
			return false;
		
		if (server.getOsType().equals(FactoryOsType.SUNOS))
			{
			if ((server.getOsVersion().getMajorAsInteger() == 5) &&
			    (server.getOsVersion().getMinorAsInteger() <= 8))
				return false;
			}
		else if (server.getOsType().equals(FactoryOsType.AIX))
			{
			// AIX 5.0 to 5.2 are rejected; AIX 5.3 is rejected only on 32 bits; every other AIX
			// version passes.
			if (server.getOsVersion().getMajorAsInteger() == 5)
				{
				if (server.getOsVersion().getMinorAsInteger() <= 2)
					return false;
				
				if (server.getOsVersion().getMinorAsInteger() == 3)
					if (server.getBits() == 32)
						return false;
				}
			}
		else if (server.getOsType().equals(FactoryOsType.HP))
			{
			// HP 10.x is rejected, and 11.x is rejected below minor 23, so 11.11 fails and 11.23
			// passes.
			if (server.getOsVersion().getMajorAsInteger() == 10)
				return false;
			
			if (server.getOsVersion().getMajorAsInteger() == 11)
				if (server.getOsVersion().getMinorAsInteger() < 23)
					return false;
			}
		
		return true;
		}
	}
