package com.sydalia.infra.services.requests;

import com.sydalia.infra.services.core.ServiceConfiguration;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Handles "change-password-encryption": the service passwords kept in infra/setup.xml and the
 * service authentication file are encrypted again with the current encryption.
 */
public class RequestChangePasswordsEncryption implements InterfaceRequestXml
{
    public static final String REQUEST_TYPE = "change-password-encryption";

    @Override
    public InputStream getReturnedStream() throws Exception
    {
        return null;
    }

    @Override
    public void doWork(Element request, Element response) throws Throwable
    {
        ServiceConfiguration.updatePasswords();
    }
}
