package com.sydalia.shared.logger;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Service in-update-logger-conf: reloads the logger configuration of this JVM from the registry
 * and the local logger files, and answers OK.
 */
public class LogConfigUpdate implements ServerClassInterface
{
    public static final String SERVICE_ID = "in-update-logger-conf";

    public void serverClassFunction(ServerClassDataInterface data) throws Exception
    {
        // the request carries nothing more
        data.getXml();
        new LoggerUpdate().reloadLoggers();
        data.putXml(new Document(new Element("OK")));
    }
}
