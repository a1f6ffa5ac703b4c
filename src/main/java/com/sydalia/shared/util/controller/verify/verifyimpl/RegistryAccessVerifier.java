/*
 * Checks that a configured registry path can be read, by sending a single get request to the focal
 * and inspecting the error in the reply. init reads the path; doTest records it and builds and
 * sends the request. The check fails only when the reply's get element carries an error code other
 * than "0", and then the error description is saved as REGISTRY_ERROR. A thrown exception is also
 * saved as REGISTRY_ERROR, then rethrown.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import org.jdom.Element;

public class RegistryAccessVerifier extends AbstractVerifier
{
	/** the path to query on */
	protected String m_registryPath;

	/**
	 * @see com.sydalia.shared.util.controller.verify.AbstractVerifier#init(Conf)
	 */
	public void init(Conf configuration) throws Exception
	{
		super.init(configuration);
		m_registryPath = configuration.getString("registry-path");
	}

	/**
	 * @see com.sydalia.shared.util.controller.verify.AbstractVerifier#doTest(RuleStatus, TaskParameters)
	 */
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws Exception
	{
		boolean result = true;
		status.put("REGISTRY_PATH", m_registryPath);
		RegistryRequestBuilder rb = new RegistryRequestBuilder(1);
		rb.addGet(1, m_registryPath);
		try
		{
			RegistryResponseHandler rh = rb.sendRequestToFocal();
			Element get = rh.getResponse().getChild("get");
			// A missing error element or a missing code counts as success. The code is compared as
			// text, so "0" passes but "00" fails.
			if (get.getChild("error") != null && get.getChild("error").getChild("code") != null && !get.getChild("error").getChild("code").getText().equals("0"))
			{
				status.put("REGISTRY_ERROR", get.getChild("error").getChild("description").getText());
				result = false;
			}
		}
		catch (Exception e)
		{
			status.put("REGISTRY_ERROR", e);
			// Stored for the report, then rethrown to the caller.
			throw e;
		}
		return result;
	}
}
