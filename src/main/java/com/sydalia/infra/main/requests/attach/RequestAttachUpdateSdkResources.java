package com.sydalia.infra.main.requests.attach;

import com.sydalia.infra.main.core.attach.Attach;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Runs on a proxy: copies from the main the SDK UI resource files this proxy does not have.
 */
public class RequestAttachUpdateSdkResources implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "attach-updates-proxy-sdk-resources";

	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		MainRegistryDetails main = MainRegistryDetails.getInstance();
		Attach.updateSdkResources(new FilesHandler(main.getMainHost(), main.getMainPort()));
	}

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
