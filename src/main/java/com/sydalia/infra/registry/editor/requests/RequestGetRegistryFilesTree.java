/*
 * Handles a GUI request for one registry path. It reuses the GetRegistryFiles object held in the
 * session, or creates one, and loads the file for the requested path and child index into it. It
 * answers with that object's files tree followed by the content at the same path and index.
 */
package com.sydalia.infra.registry.editor.requests;

import com.sydalia.infra.registry.editor.core.GetRegistryContent;
import com.sydalia.infra.registry.editor.core.GetRegistryFiles;
import com.sydalia.infra.registry.editor.core.RegistryChildPath;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

public class RequestGetRegistryFilesTree extends GuiApi
{
    public static final String TYPE = "get-files-tree";
    
    public void performRequest( Element request, Element response ) throws Throwable
    {
        GetRegistryFiles registryFiles = (GetRegistryFiles)getSessionObject( GetRegistryFiles.class, false );
        if( registryFiles == null )
        {
            registryFiles = new GetRegistryFiles();
        }
        // The object is stored back in the session on every call, so state it gathers here carries
        // over to later requests, including the set-content request that prunes it.
        setSessionObjectByClass( registryFiles );

        String path = XMLUtility.getChildTextMandatory( request, "path" );
        // RegistryChildPath yields a child index and a plain path. The path variable is replaced
        // with that plain path so both calls below receive the same pair.
        RegistryChildPath registryChildPath = new RegistryChildPath( path );

        int childIndex = registryChildPath.getChildIndex();
        path = registryChildPath.getPath();

        registryFiles.getFileForPath( path, childIndex );

        response.addContent( registryFiles.toXml() );
        response.addContent( new GetRegistryContent( path, childIndex ).toXml() );
    }
}
