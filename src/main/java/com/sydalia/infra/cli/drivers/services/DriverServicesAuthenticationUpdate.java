/*
 * Command-line driver that changes the logon account of services on a server, which may be reached
 * through a proxy. The accepted arguments are registered first, then doWork reads them, gathers
 * credentials only when the mode needs them, turns the services argument into an array of names
 * and passes everything to ServicesManager.update.
 */
package com.sydalia.infra.cli.drivers.services;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.services.core.ServicesManager;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedList;

import java.util.List;

public class DriverServicesAuthenticationUpdate extends ScriptDriver
{

	@Override
	protected void addValidArguments() throws PssInternalException
	{
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("services");
		getArguments().addValidArgument("authentication-mode");
		getArguments().addValidArgument("authentication-user");
		getArguments().addValidArgument("authentication-domain");
		getArguments().addValidArgument("authentication-clear-password");
		getArguments().addValidArgument("authentication-encrypted-password");
	}

	@Override
	public void doWork() throws PssInternalException
	{
		DbServer dbServer = getArguments().getServerByArgumentUsingProxyIfRequired(true, false);
		String mode = getArguments().getArgument("authentication-mode", true);
		String servicesNames = getArguments().getArgument("services", true);

		String user = null;
		String password = null;
		String domain = null;
		// The mode is checked only by its ending. A mode ending in "user" requires a user, an
		// encrypted password and a domain. A mode ending in "localsystem" leaves all three null.
		// Any other mode fails with error 17704.
		if (mode.endsWith("user")) 
		{
			user = getArguments().getArgument("authentication-user", true);
			password = getArguments().toSetupParameters().getPasswordParameterValueAsEncrypted("authentication-encrypted-password", true);
			domain = getArguments().getArgument("authentication-domain", true);
		} 
		else if (!mode.endsWith("localsystem")) 
		{
			throw new InfraException(17704, "invalid mode");
		}

		// an empty array stands for all services
		String[] services = new String[0];
		// Case is ignored here, so "ALL" also keeps the empty array. Otherwise "svcA svcB" becomes
		// {"svcA", "svcB"}.
		if (!servicesNames.equalsIgnoreCase("all")) 
		{
	        //split the space separated input into the service names
	        List<String> list = EnhancedList.fromNiceString(servicesNames, " ").getRaw();
	        services = new String[list.size()];
	        for (int i = 0; i < services.length; i++) 
	        {
	        	services[i] = list.get(i);
	        }
	    }

	    ServicesManager manager = new ServicesManager(dbServer, services);

		manager.update(mode, user, password, domain);
	}
}
