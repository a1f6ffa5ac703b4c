/*
 * A non-mandatory entry that checks the client-collector choice against what is available. It
 * passes when a client collector is already installed on the process's proxy. It also passes when
 * web-use-client-collector is false, or when web-instrumentation-enabled is true. Otherwise it
 * throws an InfraException with an error number set.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * Verifies that a web collector is available when the client collector is to be used
 */
public class EntryWebUseClientCollectorValidate extends CollectionEntryNoResponse
{
	/**
	 * Constructor
	 * 
	 * @param p_process
	 *            the associated process
	 * @throws PssInternalException
	 */
	public EntryWebUseClientCollectorValidate(SetupProcess p_process) throws PssInternalException
	{
		super(p_process);

		addScope("web-use-client-collector");
		addScope("detected-proxy-id");
	}

	@Override
	protected boolean isMandatory() throws PssInternalException
	{
		return (false);
	}

	@Override
	protected void execute()
		throws PssInternalException
	{
		// The flag is validated as a boolean before it is read below.
		getParameters().validateBoolean("web-use-client-collector", true);
		boolean l_useProxy = false;
		// A client collector already installed on the proxy satisfies the check whatever the flag
		// says.
		if (RegisteredProductWeb.TYPE_CLIENT_COLLECTOR.isInstalled(getSetupProcess().getProxy()) == true)
		{
		}
		else
		{
			l_useProxy = getParameters().getParameterValueAsBoolean("web-use-client-collector", true);
			if (l_useProxy == false)
			{
			}
			else
			{
				// When web-instrumentation-enabled is absent it counts as false, so an absent
				// value with the flag true leads to the exception.
				if (getParameters().getParameterValueAsBooleanWithDefault("web-instrumentation-enabled", false) == true)
				{
				}
				else
				{
					InfraException l_exception = new InfraException(null, "must install web collector");
					l_exception.setErrorNumber(17522);
					throw (l_exception);
				}
			}
		}
		
	}
}
