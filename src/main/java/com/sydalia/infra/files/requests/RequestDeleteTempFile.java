package com.sydalia.infra.files.requests;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.InputStream;

import org.jdom.Element;

/**
 * Deletes a temporary file from the distribution folder
 */
public class RequestDeleteTempFile implements InterfaceRequestXml
{
    public static final String REQUEST_TYPE = "delete-temp-file";

    public InputStream getReturnedStream() throws Throwable
    {
        return null;
    }

    /**
     * Only a Precise admin may call this. The path is relative, so it resolves against the process
     * working directory.
     */
    public void doWork(Element xml, Element ans) throws Throwable
    {
        // define as main thread
        MainThread.setMainThread(true);

        // check permissions
        UserPermissionsManager.verifyPreciseAdmin(xml);

        // A request without "name" fails here.
        String name = XmlUtility.getChildTextMandatory(xml, "name");
        // keep only the file name so the path stays inside the distribution folder
        String fullName = "products/gui/website/webapps/i3/distribution/" + new File(name).getName();

        // delete the file if exists
        File file = new File(fullName);
        // The return value is ignored, so a missing file gives no error and the answer stays
        // empty.
        file.delete();
    }
}
