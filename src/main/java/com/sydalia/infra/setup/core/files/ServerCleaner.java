/*
 * Deletes stale package files from a server's distribution folder through its listener. It lists
 * the existing non-directory files, builds the set of file names that the server's components and
 * JRE still need, and deletes every existing file that is not matched. Only entries ending in
 * "_extracted" can be kept by that set, and they are matched by base package name. ddmls zips are
 * kept while their product has a FOCAL installation on the proxy. Cleaning is skipped when
 * "packages-clean" is false, when the listener is not running, or when the server check does not
 * complete.
 */
package com.sydalia.infra.setup.core.files;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.files.PackagesSpecifierBa;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.infra.setup.core.server.actions.CheckServerUp;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashSet;
import java.util.Hashtable;

public class ServerCleaner
{

    private DbServer     m_server;
    private SetupProcess m_process;

    /**
     * Names relative to the distribution folder, as returned by listFiles, in their original case.
     */
    private HashSet< String>          m_existingFiles;
    /**
     * Lower-cased, so they can be compared with lower-cased existing names.
     */
    private HashSet< String>          m_usedFiles;
    /**
     * Newline-separated names of the files selected for deletion, traced once at the end.
     */
    private String                   m_filesForLog = "";

    public ServerCleaner( SetupProcess process, DbServer server )
            throws PssInternalException
    {
        m_process = process;
        m_server = server;
        // Side effect: writes the server's proxy id into the process parameters as
        // "detected-proxy-id".
        process.getParameters().setParameter( "detected-proxy-id", server.getProxy().getId() );
    }

    public void clean()
            throws PssInternalException
    {
        // Cleaning is on unless the parameter is explicitly false.
        if ( !m_process.getParameters().getParameterValueAsBooleanWithDefault( "packages-clean", true ) )
        {
            SetupLogger.trace( "packages cleanup disabled" );
            return;
        }
        Server server = m_process.getServers().getServerByName( m_server.getName(), true );
        if ( !server.isListenerRunning() )
        {
            // Cleanup only existing servers
            return;
        }
        CheckServerUp checkServerUp = new CheckServerUp( m_process, m_server );
        checkServerUp.invoke();
        // If the server check does not complete, nothing is deleted.
        if ( !checkServerUp.isCompleted() )
        {
            return;
        }
        cleanWorker();

        if ( m_filesForLog.length() > 0 )
        {
            SetupLogger.trace( "files deleted on server " + m_server.getName() + ":\n" + m_filesForLog );
        }
    }

    private void cleanWorker()
            throws PssInternalException
    {
        // Both sets must be filled before the loop, because handleExistingFile reads them.
        getExistingFiles();
        getUsedFiles();
        for ( String s : m_existingFiles )
        {
            handleExistingFile( s );
        }

    }

    private void getUsedFiles()
            throws PssInternalException
    {
        m_usedFiles = new HashSet< String>();

        ComponentsInstallations serverComponents = new ComponentsInstallations();
        serverComponents.addServerComponents( m_server, false );

        TransferredFiles transferrdFiles = serverComponents.getTransferFiles( m_process );

        for ( TransferredFile t : transferrdFiles.getFilesForServer( m_server ) )
        {
            m_usedFiles.add( EnhancedString.lower( t.getFileName() ) );
        }

        PackagesSpecifierBa packagesSpecifierBa = new PackagesSpecifierBa();
        // JRE package files are added so that their extracted folders count as in use.
        TransferredFiles jreTransferredFiles = packagesSpecifierBa.getJreFiles( m_server, true );
        for ( TransferredFile t : jreTransferredFiles.getList() )
        {
            {
                m_usedFiles.add( EnhancedString.lower( t.getFileName() ) );
            }
        }

    }

    private void getExistingFiles()
            throws PssInternalException
    {
        m_existingFiles = new HashSet< String>();

        FilesHandler fh = new FilesHandler( m_server.getFullName(), m_server.getPort() );

        Hashtable< String, FileInfo> fs = fh.listFiles( "distribution" ).getFiles();

        for ( String s : fs.keySet() )
        {
            FileInfo fi = fs.get( s );
            if ( fi.isDirectory() )
            {
                continue;
            }
            m_existingFiles.add( s );
        }
    }

    /**
     * For example, "pkg_12.zip_extracted" becomes "pkg_12.zip" and then "pkg". It is kept if any
     * used file, such as "pkg_3.tar", also reduces to "pkg".
     */
    private boolean isUsed( String packageName )
            throws PssInternalException
    {

        // Any other name returns false, so plain package files are deleted unless isDdmlUsed keeps
        // them.
        if ( !packageName.endsWith( "_extracted" ) )
        {
            return false;
        }
        packageName = packageName.substring( 0, packageName.length() - "_extracted".length() );

        packageName = getPackageName( packageName );

        for ( String s : m_usedFiles )
        {
            String used = getPackageName( s );

            if ( used.equalsIgnoreCase( packageName ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Cuts at the first dot, then drops one trailing underscore-and-digits part: "a_b_7.zip"
     * becomes "a_b", while "a_b.zip" stays "a_b".
     */
    private String getPackageName( String packageName )
            throws PssInternalException
    {
        int pos = packageName.indexOf( "." );

        if ( pos != -1 )
        {
            packageName = packageName.substring( 0, pos );
        }

        // Needs at least one character before the underscore, so "_7" is left unchanged.
        if ( packageName.matches( ".+_\\d+" ) )
        {
            pos = packageName.lastIndexOf( "_" );
            packageName = packageName.substring( 0, pos );
        }

        return packageName;
    }

    private void handleExistingFile( String existingFile )
            throws PssInternalException
    {

        // Only the comparison uses the lower-cased name; deletion and the log keep the original
        // case.
        if ( isUsed( EnhancedString.lower( existingFile ) ) )
        {
            return;
        }
        if ( isDdmlUsed( existingFile ) )
        {
            return;
        }

        if ( m_filesForLog.length() > 0 )
        {
            m_filesForLog += "\n";
        }
        m_filesForLog += existingFile;

        // The folder prefix is added after logging, so the log lists relative names.
        existingFile = "distribution/" + existingFile;
        try
        {

            FilesHandler fh = new FilesHandler( m_server.getFullName(), m_server.getPort() );

            fh.deleteFile( existingFile );
        }
        catch ( PssInternalException e )
        {
            // A failed delete is only logged and cleaning continues; the name still stays in the
            // traced list.
            SetupLogger.getLogger().warning( "1002203", "failed deleting file", new Object[]
            {
                    existingFile, m_server.getName()
            } );
        }
    }

    /**
     * The contains check is case-sensitive, unlike isUsed.
     */
    private boolean isDdmlUsed( String packageName )
            throws PssInternalException
    {
        if ( !packageName.contains( "ddmls_ALL.zip" ) )
        {
            return false;
        }

        // The product code is the third and fourth characters, upper-cased: a name starting "xxab"
        // gives "AB". The substring test guarantees the name is long enough.
        String productCode = packageName.substring( 2, 4 );
        productCode = EnhancedString.upper( productCode );

        ProductCode product = RegisteredProducts.getInstance().produceProduct( productCode );

        DbInstallation inst = DbInstallation.loadByProductAndType( m_server.getProxy(),
                product,
                InstallationCode.FOCAL,
                false,
                false );

        if ( inst != null )
        {
            return true;
        }

        return false;
    }
}
