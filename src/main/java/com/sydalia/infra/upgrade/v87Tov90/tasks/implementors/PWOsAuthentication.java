/*
 * Switches service authentication to a Windows user account when PW FocalPoint is installed on
 * this server and configured for Windows authentication against MS SQL. The installation is
 * detected with a row check in the infrastructure database. The user, password and domain come
 * from the PW connection-pool registry entries and are passed to ServiceConfiguration as an
 * authentication element.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors;

import com.sydalia.infra.services.core.ServiceConfiguration;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb.HandleInfraDb;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import org.jdom.Element;

public class PWOsAuthentication extends UpgradeTask 
{
	@Override
	protected void doWork() throws PssInternalException 
	{
		// Nothing to do without a PW FocalPoint installation row.
		if (isPWFocalExistsOnServer() == false)
			return; // no PW FocalPoint on this server
		
		try 
		{
			// Defaults to "false" when the registry entry is absent.
			String useWinAuthentication = QuickRegistry.getValueWithDefault("/registry/products/pw/focalpoint/database/use_win_authentication", "false");
			String dbms = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/dbms");
			
			// The flag is compared case-insensitively, so "TRUE" passes, but dbms must equal
			// "mssql" exactly.
			if (useWinAuthentication != null 
					&& useWinAuthentication.equalsIgnoreCase("true") 
					&& dbms.equals("mssql")) 
			{
				String user = QuickRegistry.getValue("/registry/connection-pools/jdbc/pools/pw/user");
				String password = QuickRegistry.getValue("/registry/connection-pools/jdbc/pools/pw/password");
				String domain = QuickRegistry.getValue("/registry/connection-pools/jdbc/pools/pw/domain");
					
				// set os authentication with user, domain and password
				Element authentication = new Element("authentication");
				// Builds an authentication element with mode "user" and child user, password and
				// domain elements.
				authentication.addContent(new Element("mode").setText("user"));
				authentication.addContent(new Element("user").setText(user));
				authentication.addContent(new Element("password").setText(password));
				authentication.addContent(new Element("domain").setText(domain));
				ServiceConfiguration serviceConfiguration = new ServiceConfiguration(authentication);
				serviceConfiguration.updateServiceAuthentication(); // update all products authentication
			}
		}
		catch (PssInternalException e) 
		{
			// Registry or configuration failures are rethrown as an InfraException with error
			// number 17702.
			InfraException infraException = new InfraException(e, "Unable to update services authentication");
			infraException.setErrorNumber(17702);
			throw infraException;
		}
	}
	
	/**
	 * Check if PW FocalPoint exists at the server.
	 * 
	 * @return true if exist, false otherwise
	 */
	private boolean isPWFocalExistsOnServer() throws PssInternalException 
	{
		// Looks for a PS_INLL_INSTALLATION row with init code FP and product code PW.
		boolean pwExists = HandleInfraDb.isRowExists("PS_INLL_INSTALLATION",
													 "INLL_INIT_CODE = 'FP' and INLL_INPR_CODE = 'PW'");
		
		return pwExists;
	}

}
