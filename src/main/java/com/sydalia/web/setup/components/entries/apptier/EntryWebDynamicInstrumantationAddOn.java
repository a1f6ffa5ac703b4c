/*
 * Offers the dynamic instrumentation add-on for a web instance, tied to the
 * install-dynamic-instrumentation parameter and the
 * RegisteredProductWeb.TYPE_DYNAMIC_INSTRUMENTATION component type. It is enabled when the web
 * server type allows dynamic instrumentation for the current parameters. Its checked state comes
 * from the installations already recorded for the instance. The server is looked up through the
 * setup proxy and collector-server-machine-name, then the web instance by instance-name, and the
 * code inspects which instrumentation components are installed there.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;

public class EntryWebDynamicInstrumantationAddOn extends CollectionEntryDetectAddon
{

    /********************************************************************************************/
    /*** Constructor                                                                          ***/
    /********************************************************************************************/
    public EntryWebDynamicInstrumantationAddOn( SetupProcess process ) throws PssInternalException
    {
        super( process );
        this.addScope( "detected-proxy-id" );
        this.addScope( "instance-name" );
        this.addScope( "web-type" );
    }
    /********************************************************************************************/
    /*** Overwritten methods                                                                  ***/
    /********************************************************************************************/

    @Override
    protected ComponentInstallationType getAddonType()
    {
        // The same constant is matched against the recorded installations in isChecked.
        return RegisteredProductWeb.TYPE_DYNAMIC_INSTRUMENTATION;
    }

    @Override
    protected String getAddonParameter()
    {
        return "install-dynamic-instrumentation";
    }
    @Override
    public boolean isEnabled() throws PssInternalException
    {
    	SetupParameters	params = this.getSetupProcess().getParameters();  	
		CollectorInstallConfiguration	config = CollectorInstallConfiguration.getInstance();
		
    	// The decision rests entirely on the web server type's isDynamicInstEnabled for these
    	// parameters.
    	if ( config.getWebServerType( params ).isDynamicInstEnabled( params ) )
    		return true;
    	return false;
    }
    
    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }    

    // Checked when already installed, or when enabled and the static instrumentation is not installed
    @Override
    public boolean isChecked() throws PssInternalException
    {
         boolean isInstalled = false;
         boolean isStaticInstalled = false;
         DbProxy dbProxy = this.getSetupProcess().getProxy();
         String serverName = this.getParameters().getParameterValue( "collector-server-machine-name" , true );
         // A null result means no server of that name is recorded under this proxy, and both flags
         // then stay false.
         DbServer dbServer = DbServer.loadByProxyAndName( dbProxy , serverName , true , false );
         if ( dbServer != null )
         {
             String instanceName = this.getParameters().getParameterValue( "instance-name" , true );
             DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName( dbServer , RegisteredProductWeb.TECHNOLOGY_WEB , instanceName , true , false );
             if ( dbInstance != null )
             {
                 DbInstanceInstallations installations = dbInstance.getInstanceInstallations( true );
                 // One or more installations of the dynamic type count as installed.
                 if ( installations.filterByComponentType( RegisteredProductWeb.TYPE_DYNAMIC_INSTRUMENTATION ).size() > 0 )
                     isInstalled = true;
                 if ( installations.filterByComponentType( RegisteredProductWeb.TYPE_INSTRUMENTATION ).size() > 0 )
                     isStaticInstalled = true;                  
             }
         }
         // Example: when no server or instance is found, the result equals isEnabled(). With
         // static instrumentation installed and dynamic not, the result is false even when the
         // add-on is enabled.
         return isInstalled || ( this.isEnabled() && ( isStaticInstalled == false ) );         
    }

}
