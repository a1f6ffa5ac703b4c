package com.sydalia.infra.files.requests;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.util.TreeMap;

import org.jdom.Element;

/**
 * Lists the files of a folder ("path") on the server chosen in the request ("server", a server id
 * from get-servers), sorted by path: one row per file with its name, path, size, time and whether
 * it is a folder.
 */
public class RequestFilesList implements InterfaceRequestXml
{
    public static final String REQUEST_TYPE = "files-list";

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
        TreeMap<String, FileInfo> files = new TreeMap<String, FileInfo>(getFilesHandler(xml).listFiles(path).getFiles());

        Element rowset = new Element("rowset");
        for (FileInfo file : files.values())
        {
            Element row = new Element("row");
            row.addContent(new Element("name").setText(file.getName()));
            row.addContent(new Element("path").setText(file.getPath()));
            row.addContent(new Element("size").setText(Long.toString(file.getSize())));
            row.addContent(new Element("modified-time").setText(Long.toString(file.getModifiedTime())));
            row.addContent(new Element("is-directory").setText(Boolean.toString(file.isDirectory())));
            rowset.addContent(row);
        }
        ans.addContent(rowset);
    }

    /**
     * A files handler to the server whose id the request names in "server".
     */
    public static FilesHandler getFilesHandler(Element xml) throws PssInternalException
    {
        int serverId = XmlUtility.getChildTextMandatoryAsInt(xml, RequestGetServers.SERVER);
        return new FilesHandler(DbServer.loadById(serverId, true));
    }
}
