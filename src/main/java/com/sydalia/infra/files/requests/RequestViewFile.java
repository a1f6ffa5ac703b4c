/*
 * Handles a view request for an admin. It reads the mandatory path, uses the files handler chosen
 * by the request to copy that file into the web distribution folder, and keeps only the name that
 * getFileWithoutFolder gives for the path.
 */
package com.sydalia.infra.files.requests;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Copies a remote file into the distribution folder for viewing
 */
public class RequestViewFile implements InterfaceRequestXml
{
    public static final String REQUEST_TYPE = "view-file";

    public InputStream getReturnedStream() throws Throwable
    {
        return null;
    }

    public void doWork(Element xml, Element ans) throws Throwable
    {
        // define as main thread
        MainThread.setMainThread(true);

        // check permissions
        UserPermissionsManager.verifyPreciseAdmin(xml);

        String path = XmlUtility.getChildTextMandatory(xml, "path");
        // Only this name is joined to the distribution folder, so the target lies directly inside
        // it.
        String fileName = new EnhancedFile(path).getFileWithoutFolder();
        String fullName = "products/gui/website/webapps/i3/distribution/" + fileName;
        
        // open file handler
        FilesHandler handler = RequestFilesList.getFilesHandler(xml);
        // Copies from the requested path to the target name; the handler is resolved from the same
        // request element.
        handler.getFile(path, fullName);
    }
}
