/*
 * Creates and removes a technology's harvester directory on a named server, and builds SDK
 * installation codes. Both directory methods get the directory name from the "dir" attribute of
 * the registry tree at registry/external/<technology>/etd/application/collection. They then check
 * through a FilesHandler bound to that server whether it exists, so each does nothing when there
 * is nothing to do. Failures are rethrown as an InfraException naming the directory and server.
 */
package com.sydalia.infra.sdk.core;

import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.files.FilesHandler;

import java.io.File;

import org.jdom.Element;

public class SdkUtilities
{
	
	public static void createHarvesterLibrary( final String serverName , final TechnologyCode technologyCode ) throws PssInternalException
	{
		String harvesterDirectoryName = null ;
		
		try
		{
			FilesHandler filesHandler = new FilesHandler(	serverName ) ;
			
			// If the registry lookup itself fails, harvesterDirectoryName is still null here, so
			// the rethrown message shows null as the directory.
			harvesterDirectoryName = harvesterDirectoryName( technologyCode ) ;
			
			// An existing directory means there is nothing to create, so repeated calls return
			// quietly.
			if ( filesHandler.fileExists( harvesterDirectoryName ) )
			{
				return ;
			}
			else
			{
				SdkLogger.fine( "Creating harvester directory ( " + harvesterDirectoryName + " ) on server " + serverName ) ;

				filesHandler.createDirectory( harvesterDirectoryName ) ;
			}
		}
		catch( InfraException e )
		{
			throw new InfraException( e , "Cannot create harvester directory ( " + harvesterDirectoryName + " ) on server " + serverName ) ;
		}
	}

	private static String harvesterDirectoryName( final TechnologyCode technologyCode ) throws PssInternalException
	{
      final String    ETD_COLLECTION_PATH = File.separatorChar + "etd" + File.separatorChar + "application" + File.separatorChar + "collection" ;
	  @SuppressWarnings("squid:S1192")
      final String    techConfigPath = "registry" + '/' + "external" + '/' + technologyCode + ETD_COLLECTION_PATH ;
	  
    	try
    	{
    		// Any exception here, including one from reading the attribute, is caught below and
    		// wrapped with the registry path.
    		Element collection = QuickRegistry.getTree( techConfigPath ) ;
    		
    		String directory = collection.getAttributeValue( "dir" ) ;
    		
    		return directory ;
		}
    	catch ( Exception e )
    	{
    		throw new InfraException( e , "cannot get configuration for (" + techConfigPath + ")" ) ;
		}
	}

	public static void removeHarvesterLibrary( final String serverName , final TechnologyCode technologyCode ) throws PssInternalException
	{
		String harvesterDirectoryName = null ;
		
		try
		{
			FilesHandler filesHandler = new FilesHandler(	serverName ) ;
			
			harvesterDirectoryName = harvesterDirectoryName( technologyCode ) ;
			
			// A missing directory is not an error; removal simply returns.
			if ( filesHandler.fileExists( harvesterDirectoryName ) == false )
			{
				return ;
			}
			else
			{
				SdkLogger.fine( "Removing harvester directory ( " + harvesterDirectoryName + " ) on server " + serverName ) ;

				filesHandler.deleteFile( harvesterDirectoryName ) ;
			}
		}
		catch( InfraException e )
		{
			throw new InfraException( e , "Cannot remove harvester directory ( " + harvesterDirectoryName + " ) on server " + serverName ) ;
		}
	}
	
	public static String getSdkInstallationCode( final String gsdkTechnoloyCode ) throws PssInternalException
	{
		// Joins the product code and the technology code with an underscore: technology code ABC
		// gives <product code>_ABC.
		return RegisteredProductInsight.PRODUCT_CODE.getCode() + '_' + gsdkTechnoloyCode ;
	}
	
	public static String getSdkInstallationCode( final TechnologyCode gsdkTechnoloyCode ) throws PssInternalException
	{
		return getSdkInstallationCode( gsdkTechnoloyCode.getCode() ) ;
	}
}
