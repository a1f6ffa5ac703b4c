/*
 * Unplugs an SDK technology given by the request's tech_code parameter. It removes the
 * technology's admin dialog entities, then deletes the SDK plug-in indication entry from the
 * registry, at the path InstallerInsightSdkPlugIn supplies. The code is kept in m_techCode, which
 * serverClassFunction sets before doInternal runs. The reply is +OK, or a +FAIL block with the
 * reason and stack trace when a PssInternalException occurs.
 */
package com.sydalia.infra.sdk.core.i3fp;

import com.sydalia.infra.dialogs.setup.TechnologyAdminEntities;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInsightSdkPlugIn;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.setup.ScriptInputHandler;
import com.sydalia.shared.util.streams.EnhancedOutputStream;

import java.io.PrintStream;

public class PlugOutInternal implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-plug-out-internal" ;
	
	private String  m_techCode ;


	@Override
	public void serverClassFunction( final ServerClassDataInterface data ) throws PssInternalException
	{
	    ScriptInputHandler handler = new ScriptInputHandler( data.getInputStream() ) ;
	    
	    m_techCode = handler.getParameterValue( "tech_code" , true ) ;
	    
        PrintStream out = new EnhancedOutputStream( data.getOutputStream() ).getUtf8PrintStream() ;

        try
        {
            doInternal() ;
            
            // Written without a line end; only PssInternalException is turned into the +FAIL
            // reply.
            out.print( "+OK" ) ;
        }
        catch ( PssInternalException e )
        {
        	out.println( "+FAIL"  ) ;
    		out.println( "+ErrorCode:Error in processing infra internal plug-in : %reason%"  ) ;
    		out.println( "+PARAM reason=" + e.getMessage() ) ;

    		e.printMessageStackTrace( out ) ;

        }
	}
	
	public void doInternal() throws PssInternalException
	{
		// Dialogs are removed first, so if that fails the plug-in indication entry is left in the
		// registry.
		removeAdminDialogs() ;
		
		removeSdkPlugInIndication() ;
	}

	private void removeSdkPlugInIndication() throws PssInternalException
	{
		String path = InstallerInsightSdkPlugIn.getSdkPlugInIndicationPath( m_techCode ) ;
		
		QuickRegistry.delete( path ) ;
	}
	
	private void removeAdminDialogs() throws PssInternalException
	{
		try
		{
			TechnologyAdminEntities.removeAdminEntities( m_techCode ) ;
		}
		catch ( InfraException e )
		{
			throw new InfraException( e , "error removing Admin Dialogs of technology " + m_techCode ) ;
		}
	}


}
