/*
 * Moves web client collector settings between setup parameters and the registry subtree under
 * REGISTRY_PATH, and writes them into install script input. Each RegistryParameter field pairs a
 * setup parameter name with a registry key. copy(ctx, false) loads values in loadParameters, and
 * copy(ctx, true) writes them in setToRegistry. addParametersForScript reads the parameters during
 * the focal Web process and otherwise reloads from the registry; isEnabled gates it.
 */
package com.sydalia.web.setup.components;

import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterBoolean;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.processes.SetupProcessFocalWeb;

/**
 * This class is responsible to handle web client collector component in order to avoid duplicates in code. 
 *
 */

public class WebClientCollectorSettings
{
	private static final String REGISTRY_PATH  = "/registry/products/indepth-web/collector";

	private RegistryParameter 		m_serverName               		 = new RegistryParameter("client-collector-server-machine-name", REGISTRY_PATH + "/server-name");
	private RegistryParameter       m_httpPort                 		 = new RegistryParameter("web-instrumentation-http-port", REGISTRY_PATH + "/http-port");
	private RegistryParameterBoolean m_httpsEnabled                	 = new RegistryParameterBoolean("web-instrumentation-https-enabled", REGISTRY_PATH + "/enable-https");
	private RegistryParameter       m_httpsPort                	 	 = new RegistryParameterBoolean("web-instrumentation-https-port", REGISTRY_PATH + "/https-port");
    private RegistryParameter       m_serverIdentification           = new RegistryParameter("web-instrumentation-server-identification", REGISTRY_PATH + "/server-identification");

    /**
     * load parameters from registry  
     */
	public void loadParameters(SetupProcess ctx) throws PssInternalException 
	{
	    // Ignore client collector's parameters if it is not installed.
		if (RegisteredProductWeb.TYPE_CLIENT_COLLECTOR.isInstalled(ctx.getProxy()) == false){
			return;
		}
		
		m_httpPort.copy(ctx, false);
		m_serverIdentification.copy(ctx, false);
		m_httpsEnabled.copy(ctx, false);
		
		// A flag loaded as the text "0" or "1" is converted to a boolean value; any other text is
		// left as it is.
		if (m_httpsEnabled.getValue().equals("0")) {
			m_httpsEnabled.setValue(false);
		} else if (m_httpsEnabled.getValue().equals("1")) {
			m_httpsEnabled.setValue(true);
		}
		
        // Pushes the converted flag back into the setup parameters, so later readers of that
        // parameter see the normalized value.
        m_httpsEnabled.setToParameter(ctx, null);

        m_serverName.copy(ctx, false);
        
        // The HTTPS port is loaded only when HTTPS is enabled; otherwise m_httpsPort keeps
        // whatever value it already held.
        if (m_httpsEnabled.getValueBoolean()){
		  m_httpsPort.copy(ctx, false);
        }
	}
		
	/**
     * add parameters to installation script input for adding recipe
     */
	public void addParametersForScript(SetupProcess ctx, ScriptInput input, boolean addServerName) throws PssInternalException 
	{		
		SetupParameters params = ctx.getParameters();

		// Check if client collector is installed or being installed
		if (isEnabled(ctx) == false) {
			return;
		}

		// The server name is written only on request, and it always comes from the setup
		// parameters, even outside the focal Web process.
		if (addServerName) 
		{
			input.addLine("server-name", params.getParameterValue("client-collector-server-machine-name", true));		
		}

		String serverIdentification;	
		String httpPort;	
		boolean enableHttps;
		String httpsPort;

		// During the focal Web process the values come straight from the setup parameters, and a
		// missing HTTPS port becomes an empty string.
		if (ctx instanceof SetupProcessFocalWeb)
		{
			serverIdentification = params.getParameterValue("web-instrumentation-server-identification", true);
			httpPort = params.getParameterValue("web-instrumentation-http-port", true);

			enableHttps  = params.getParameterValueAsBoolean("web-instrumentation-https-enabled", true);
			httpsPort = params.getParameterValueWithDefault("web-instrumentation-https-port", "");
		}
		else // Otherwise get values from registry.
		{
			// Refreshes the fields from the registry before reading them. When HTTPS is off, an
			// empty port is written instead of the stored value.
			loadParameters(ctx);
			
			serverIdentification = m_serverIdentification.getValue();
			httpPort = m_httpPort.getValue();			
			enableHttps = m_httpsEnabled.getValueBoolean();
			
			if (enableHttps)
			{
				httpsPort = m_httpsPort.getValue();
			}
			else 
			{
				httpsPort = "";
			}
		}

		input.addLine("server-identification", serverIdentification);
		input.addLine("http-port", httpPort);
		// The boolean is written as a number, so true gives enable-https 1 and false gives 0.
		input.addLine("enable-https", enableHttps ? 1 : 0);
		input.addLine("https-port", httpsPort);
	}

	/**
     * write parameters to registry
     */
	public void setToRegistry(SetupProcess ctx) throws PssInternalException 
	{
		// Nothing is written unless web instrumentation is enabled, and a missing parameter counts
		// as false.
		boolean webInstEnabled = ctx.getParameters().getParameterValueAsBooleanWithDefault("web-instrumentation-enabled", false);

		if (webInstEnabled == false) {
			return;
		}	

		m_httpPort.copy(ctx, true);
	    m_serverIdentification.copy(ctx, true);
	    m_httpsEnabled.copy(ctx, true);
	    m_serverName.copy(ctx, true);
	   
	    boolean enableHttps = ctx.getParameters().getParameterValueAsBoolean("web-instrumentation-https-enabled", true);		
	   
	    // The HTTPS port is saved only when HTTPS is enabled; a disabled setting leaves the port
	    // key in the registry as it was.
	    if (enableHttps) {
	    	m_httpsPort.copy(ctx, true);
	    }
	    
		// Runs after all copies, so the subtree synced to this context's proxy includes the values
		// just written.
		QuickRegistryFileSync.syncFileToProxyByPath(REGISTRY_PATH, ctx.getProxy().getId(), false);
	}
	
	/**
	 * return true if client collector component is being installed or installed 
	 * @throws PssInternalException 
	 */
	public boolean isEnabled(SetupProcess ctx) throws PssInternalException
	{
		boolean enabled = false;
		
		// A collector installed on the proxy counts as enabled whatever the parameters say.
		// Otherwise the result follows web-instrumentation-enabled, which defaults to false.
		if (RegisteredProductWeb.TYPE_CLIENT_COLLECTOR.isInstalled(ctx.getProxy()))
		{
			enabled = true;
		}		
		else 
		{
			enabled = ctx.getParameters().getParameterValueAsBooleanWithDefault("web-instrumentation-enabled", false);
		}
		
		return enabled;
	}
}
