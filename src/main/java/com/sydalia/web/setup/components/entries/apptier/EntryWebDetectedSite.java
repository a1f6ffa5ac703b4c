/*
 * Detects the web site of the selected web server by running a script chosen from web-type and
 * copying its outputs into setup parameters. getScript picks the script name, passes the app-tier
 * server's name and id as input, and marks detection optional. getXmlDetectorConnections maps the
 * script's output keys to web-configuration-file, web-server-version, web-detected-web-site and
 * web-server-bits, adding web-apache-configuration-file for the ORACLE_AS type. The entry is
 * mandatory only for the six types that have a script, and enabled only when the type allows a
 * detected web site and detection produced a result.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAutoDiscoveryScript;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptAutoDiscovery;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebDetectedSite extends CollectionEntryDetectAutoDiscoveryScript
{
    /********************************************************************************************/
    /*** Constructor                                                                         ***/
    /********************************************************************************************/
    public EntryWebDetectedSite( SetupProcess process ) throws PssInternalException
    {
        super( process );
        this.addScope( "collector-server-machine-name" );
        this.addScope( "web-type" );
        
    }
    /********************************************************************************************/
    /*** Overwritten methods                                                                  ***/
    /********************************************************************************************/
    @Override
    protected DetectorParametersConnections getXmlDetectorConnections() throws PssInternalException
    {
        // Each connection pairs a script output key with the parameter it fills. For example, the
        // description output becomes web-detected-web-site, the field this entry requires.
        DetectorParametersConnections params = new DetectorParametersConnections();
        params.addConnection( "configFile" , "web-configuration-file" );
        params.addConnection( "version" , "web-server-version" );
        params.addConnection( "description" , "web-detected-web-site" );
        params.addConnection( "versionBitsNum" , "web-server-bits" );
        
        String type = this.getParameters().getParameterValue( "web-type" , true );
        // The apacheConfigFile mapping is added only when web-type is ORACLE_AS.
        if ( WebServerTypeCode.ORACLE_AS.equals( type ) == true )
        {
        	params.addConnection( "apacheConfigFile" , "web-apache-configuration-file" );
        }
        return params;
    }
    
    @Override
    protected Script getScript() throws PssInternalException
    {
        String type = this.getParameters().getParameterValue( "web-type" , true );
        String adScriptName = this.getADScriptName( type );
        // A null name means web-type has no detection script, and getScript then returns null
        // instead of a script.
        if ( adScriptName != null )
        {
            // Set script input
            SetupProcessAppTierWeb process = ( SetupProcessAppTierWeb )this.getSetupProcess();
            DbServer appTierServer = process.getInstanceDbServer();
            // The script input carries the name and id of the DbServer that the web app-tier
            // process holds for its instance.
            ScriptInput input = new ScriptInput();
            input.addLine( "server-name" , appTierServer.getName() ); 
            input.addLine( "server-id" , appTierServer.getId() );
            input.setAutoInput( false );
            // Create script
            ScriptAutoDiscovery script = new ScriptAutoDiscovery( this.getSetupProcess() , adScriptName , input );
            script.setOptionalDetection( true );
            return script;
        }
        return null;
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "web-detected-web-site";
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        if ( super.isMandatory() )
        {
            String type = this.getParameters().getParameterValue( "web-type" , true ) ;   
            // This type list matches the types getADScriptName maps to a script, so a type without
            // a script never makes the entry mandatory. Example: WEBSPHERE is mandatory whenever
            // the base says so, while IIS never is.
            if ( super.isMandatory() && ( WebServerTypeCode.APACHE.equals( type ) || WebServerTypeCode.WEBLOGIC.equals( type ) || 
                    WebServerTypeCode.SUN_ONE.equals( type ) || WebServerTypeCode.WEBSPHERE.equals( type ) ||
                    WebServerTypeCode.ORACLE_AS.equals( type ) || WebServerTypeCode.SAP_WAS_J2EE.equals( type ) ) )
                return true;
        }
        return false;
    }

    @Override
    protected boolean isEnabled() throws PssInternalException
    {
    	SetupParameters	params = this.getParameters();
    	
    	CollectorInstallConfiguration	config = CollectorInstallConfiguration.getInstance();
    	WebServerType	webServerType = config.getWebServerType( params );
        // All three conditions must hold. An empty detection result disables the entry even for a
        // type that allows a detected web site.
        return ( super.isEnabled() && webServerType.isDetectedWebSiteEnabled() && ( this.isDetectionResultEmpty() == false ) );
    }
    
    /***************************************************************************************/
    /*** Private Methods                                                                 ***/
    /***************************************************************************************/
    private String getADScriptName( String type )
    {
        // Example: the WEBLOGIC code maps to ad-detect-weblogic. Any type not listed, including a
        // null type, reaches the final return null.
        if ( WebServerTypeCode.APACHE.equals( type ) == true )
            return "ad-detect-apache";
        else if ( WebServerTypeCode.WEBLOGIC.equals( type ) == true )
            return "ad-detect-weblogic";
        else if ( WebServerTypeCode.SUN_ONE.equals( type ) == true )
            return "ad-detect-sun-one";
        else if ( WebServerTypeCode.WEBSPHERE.equals( type ) == true )
            return "ad-detect-websphere";
        else if ( WebServerTypeCode.ORACLE_AS.equals( type ) == true )
            return "ad-detect-oracle-as";
        else if ( WebServerTypeCode.SAP_WAS_J2EE.equals( type ) == true )
            return "ad-detect-sap-was";
        return null;
    }
    
}
