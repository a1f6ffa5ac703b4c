/*
 * Walks the setup targets known to one database proxy, in the order framework, servers, focal
 * installations and app-tier instances. For each target it rebuilds the setup process in extricate
 * mode and collects the user parameters into one XML document, which it writes to a single file.
 * extricateAll stores the proxy and a fresh root element in fields that the private helpers share,
 * so the helpers only work after it has set them. Each helper fills only its target-specific
 * parameters and passes them to extricate, which adds the proxy id, builds the process and appends
 * its parameters under the root.
 */
package com.sydalia.infra.cli.drivers.install;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.FactorySetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

public class DriverExtricateAll extends DriverRunThroughMainLocally
{

    /**
     * Proxy whose targets are being exported, set by extricateAll before any helper runs.
     */
    private DbProxy m_proxy;
    /**
     * Root "processes" element; each extricate call appends one child, so children follow the
     * helper order.
     */
    private Element m_data;
    
    
    ////////////////////////////////////////////////////////////////////////
    //      Logic
    ////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void addValidArguments() throws PssInternalException
    {
    	getArguments().addValidArgument("proxy-alias");
    	getArguments().addValidArgument("output-file");
		super.addValidArguments();
	}

	@Override
    protected void doWorkOnMainJvm()  throws PssInternalException
    {
    	DbProxy dbProxy = getArguments().getProxy();
        String outputFile = getOutputFile("extricate_all");
        extricateAll(outputFile, dbProxy);
    }
    
    /**
     * Each call replaces both shared fields, so nothing from an earlier call carries into the new
     * file.
     */
    public void extricateAll(String outputFile, DbProxy dbProxy) throws PssInternalException
    {
        m_proxy = dbProxy;
        m_data  = new Element("processes");
        
        extricateFramework();
        extricateServers();
        extricateFocals() ;
        extricateInstances();
        
        new XmlPrinter(m_data).print(outputFile);
    }
    

    private void extricateInstances() throws PssInternalException
    {
        for (DbInstance dbInstance : DbInstances.loadByProxy(m_proxy, false))
        {
            // Only instances whose technology installs through setup are exported, and remote J2EE
            // instances are skipped; the process name is "apptier-" followed by the technology
            // code.
            if (!dbInstance.getTechnologyCode().isSetupInstall()) continue;
            if (RegisteredProductJ2ee.isJ2eeRemote(dbInstance)) continue;
            SetupParameters parameters = new SetupParameters();
            parameters.setParameter("setup-process", "apptier-"+dbInstance.getTechnologyCode());                
            parameters.setParameter("instance-id", dbInstance.getId());
            extricate(parameters);
        }
    }

    private void extricateFocals() throws PssInternalException
    {
        for (DbInstallation dbFocal : DbInstallations.loadByProxyAndType(m_proxy, InstallationCode.FOCAL, false))
        {
            // Framework installations are skipped here because extricateFramework already adds the
            // framework process.
            if (SetupProcessFramework.isFrameworkInstallation(dbFocal)) continue;
            SetupParameters parameters = new SetupParameters();
            parameters.setParameter("setup-process", "focal-"+dbFocal.getProduct().getCode());                
            extricate(parameters);
        }
    }

    private void extricateServers() throws PssInternalException
    {
        for (DbServer dbServer : DbServers.loadByProxy(m_proxy, true, false))
        {
            SetupParameters parameters = new SetupParameters(); 
            parameters.setParameter("setup-process", "server");                
            // Servers are identified to the process by machine name rather than by id.
            parameters.setParameter("handle-server-machine-name", dbServer.getName());
            extricate(parameters);
        }
    }
    
    
    private void extricateFramework() throws PssInternalException
    {
        SetupParameters parameters = new SetupParameters();
        parameters.setParameter("setup-process", "framework");                
        extricate(parameters);
    }

    private void extricate(SetupParameters parameters) throws PssInternalException
    {
        // Every target gets the proxy id here, so the helpers never set it themselves.
        parameters.setParameter("detected-proxy-id", m_proxy.getId());
        SetupProcess setupProcess = (new FactorySetupProcess()).produce(parameters, null);
        
        setupProcess.loadParameters(LoadPasswords.EXTRICATE, true);
        setupProcess.removeNonUserParameters();
        
        // Each process contributes one child element converted from its parameters.
        m_data.addContent(ParametersXml.toXml(setupProcess.getParameters()));
    }
	
}
