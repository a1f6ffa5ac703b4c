package com.sydalia.infra.cli.requests;

import com.sydalia.infra.security.core.ServerCryptFileEncryption;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Answers the "get-crypt-keys" CLI request. It returns crypt parameters for the named server only
 * when the local-server CLI setting is enabled.
 */
public class RequestGetSecurityKeys implements InterfaceRequestXml {
	// Constants
	public static final String REQUEST_TYPE = "get-crypt-keys";

	public static final String SERVER = "server";

	/**
	 * doWork : this method performs the request task
	 * 
	 * @param request
	 *          - request from the client side
	 * @param response
	 *          - will the response be sent to the client upon task success
	 * 
	 * @throws Throwable
	 */
	@Override
	public void doWork(Element request, Element response) throws Throwable {
		// This check runs before the request is read, so nothing is produced while the setting is
		// off.
		if(!isRemoteServerCliEnabled()){
			PssInternalException e = new PssInternalException(
					"Installing unsecured local server using the CLI is not permitted, \n" +
					"To enable the non secured CLI server installation, set the i3 registry parameter: \n" +
					"/registry/products/infrastructure/setup/settings/enable-local-server-cli to true.");
			// The error number is set on the exception before it is thrown, so the client receives
			// it along with the message.
			e.setErrorNumber(18006);
			throw e;
		}
		
		// get the server name
		String server = request.getChildText(SERVER);

		ServerCryptFileEncryption serverCrypt = new ServerCryptFileEncryption(server, "ABCDabcd");

		Element crypt = serverCrypt.produceCryptParametersToSetupFile();

		response.addContent(crypt);

		response.addContent(new Element("BRAND").setText(new UiMessageConstants()
				.getConstant("BRAND")));

	}

	private boolean isRemoteServerCliEnabled() throws PssInternalException {
		// Refresh runs on every call, so the check uses the current registry value rather than one
		// read earlier.
		SetupRegistrySettings.refresh();
		
		return SetupRegistrySettings.getInstance().getSettingBoolean("enable-local-server-cli");
	}

	/**
	 * getReturnedStream : returns the data input stream to be sent.
	 * 
	 * @return null since there is no return file
	 */
	@Override
	public InputStream getReturnedStream() throws Throwable {
		// This request sends no file, only the response element.
		return null;
	}
}
