/*
 * Takes an edited registry subtree from a GUI request and writes it into the registry.
 * performRequest splits the path into a plain path and a child index. It decrypts and parses the
 * "content" element into an XML tree, checks the tree's root name and runs the default validator,
 * then saves. Saving writes the tree through QuickRegistry and syncs the containing registry file
 * to all proxies. It then drops the session's GetRegistryFiles entries tied to the path. Checks
 * run before setData, so a rejected tree never reaches the registry.
 */
package com.sydalia.infra.registry.editor.requests;

import com.sydalia.infra.registry.editor.core.GetRegistryFiles;
import com.sydalia.infra.registry.editor.core.RegistryChildPath;
import com.sydalia.infra.registry.editor.core.RegistryEditorDefaultValidator;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.registry.RegistryUtils;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;

import org.jdom.Element;

public class RequestSetRegistryFileContent extends GuiApi
{
    public static final String TYPE = "set-file-content";
    
    public void performRequest( Element request, Element response ) throws Throwable
    {
        String path = XMLUtility.getChildTextMandatory( request, "path" );
        RegistryChildPath registryChildPath = new RegistryChildPath( path );
        int childIndex = registryChildPath.getChildIndex();
        path = registryChildPath.getPath();
        
        Element content = request.getChild( "content" );
        Element tree = getTreeFromContent( content );
        
        validityChecks( path, tree );
        
        setData( path, tree, childIndex );
    }
    
    private Element getTreeFromContent( Element content ) throws PssInternalException
    {
        // The content text arrives encrypted and is decrypted with I3Encrypt before parsing. Only
        // parse failures are wrapped here, as error 11186 with the parser message in the
        // "internal" parameter.
        String decryptedContent = new I3Encrypt().decrypt( content.getText() );
        try
        {
            return XmlBuilder.loadString( decryptedContent ).getRoot();
        }
        catch( Exception e )
        {
            InfraException exception = new InfraException( e, "Invalid xml" );
            exception.setParameter( "internal", e.getMessage() );
            exception.setErrorNumberIfNotSet( 11186 );
            throw exception;
        }
    }
    
    private void setData( String path, Element tree, int childIndex ) throws PssInternalException
    {
        saveRegistry( path, tree, childIndex );
        syncRegistry( path );
        
        GetRegistryFiles registryFiles = (GetRegistryFiles)getSessionObject( GetRegistryFiles.class, false );
        // This is the session object stored by the files-tree request. The path is converted to
        // its real XML element name form before the matching entries are removed.
        registryFiles.removeFileByParent( RegistryUtils.convertToRealXMLElementName( path ) );
    }
    
    private void syncRegistry( String path ) throws PssInternalException
    {
        String registryPathForFile = QuickRegistryFileSync.getRegistryFileFromPath( path );
        QuickRegistryFileSync.syncFileToAllProxies( registryPathForFile, false, true );
    }
    
    private void saveRegistry( String path, Element tree, int childIndex ) throws PssInternalException
    {
        // setPath is the parent of the edited element, and currentTree is the parent's subtree as
        // it stands in the registry.
        String setPath = new EnhancedFile( path ).getDirectory();
        Element currentTree = QuickRegistry.getTree( setPath );
        
        String registryFile = QuickRegistryFileSync.getRegistryFileFromPath( path );
        // The in-place replacement is used only when the path is not itself a whole registry file
        // and the parent has more than childIndex children with the new root's name. Example: with
        // three <x> siblings and childIndex 1, the second <x> is replaced. With childIndex 3 the
        // else branch writes the tree directly under the parent.
        if( !registryFile.equals( path ) && currentTree.getChildren( tree.getName() ).size() > childIndex )
            {
                Element child = (Element)currentTree.getChildren( tree.getName() ).get( childIndex );
                // The new tree is inserted at the old child's position before the old child is
                // detached, so sibling order is kept. indexOf still finds the child because it is
                // attached at this point.
                currentTree.addContent( currentTree.indexOf( child ), tree );
                child.detach();
                // The modified parent is written one level higher, under its own parent, because
                // it now holds the replaced child.
                setPath = new EnhancedFile( setPath ).getDirectory();
                QuickRegistry.setTree( setPath, currentTree );
            }
        else
        {
            QuickRegistry.setTree( setPath, tree );
        }
    }
    
    private void validityChecks( String path, Element tree ) throws PssInternalException
    {
        File pathFolder = new File( path );        
        // The root element must be named like the last path segment. Example: path "a/b/proxy"
        // accepts only a <proxy> root and reports both names otherwise.
        if( !pathFolder.getName().equals( tree.getName() ) )
            {
                InfraException exception = new InfraException( 11184, "root element must be the same as the path" );
                exception.setParameter( "root-should-be", pathFolder.getName() );
                exception.setParameter( "root-is", tree.getName() );
                throw exception;
            }

        checkValid( path, tree );
    }
    
    private void checkValid( String path, Element tree ) throws PssInternalException
    {
        RegistryEditorDefaultValidator validator = new RegistryEditorDefaultValidator();
        
        if( !validator.isValid( path, tree ) )
            {
                InfraException exception = new InfraException( 11185, "editing this registry is not valid" );
                throw exception;
            }
    }
}
