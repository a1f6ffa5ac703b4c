/*
 * Writes a setup.xml for the local machine from a parameters file. It forces the server setup
 * process and initialises a server process with those parameters. From that process it builds
 * server parameters keyed by machine name with the local OS flavor, then renders them into
 * setup.xml in the given output folder. loadParameters must run before createSetupXmlFile because
 * it fills the fields that createSetupXmlFile reads, and running the driver requires the install
 * administration permission.
 */
package com.sydalia.infra.cli.drivers.install;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

public class DriverProduceSetupFile extends ScriptDriver
{

    /**
     * Stays null until loadParameters reads the parameters file; once set, it is not read again.
     */
    private SetupParameters m_parameters = null;
    private ServerParameters m_server;
    private String m_setupFileOutputFolder;
    
    //////////////////////////////////////////////////////////////
    //          Logic
    //////////////////////////////////////////////////////////////
    
    @Override
    public void doWork() throws PssInternalException
    {
        loadParameters();
        createSetupXmlFile();
    }
    
    @Override
    protected  void addValidArguments () throws PssInternalException
    {
        getArguments().addValidArgument("parametersfile");
        getArguments().addValidArgument("output-folder");
        super.addValidArguments();
    }

    private void loadParameters() throws PssInternalException
    {
        // Called only to make "parametersfile" mandatory; the value itself is read by
        // getSetupParameters below.
        getArguments().getArgument("parametersfile", true);

        if (m_parameters == null)
        {
            m_parameters = ScriptDriver.getSetupParameters(getArguments());
            // This overrides any setup-process value in the file, so the server process is always
            // the one used.
            m_parameters.setParameter("setup-process", (new SetupProcessServer ()).getName());
        }
        // The output folder is mandatory, like the parameters file.
        m_setupFileOutputFolder = getArguments().getArgument("output-folder", true);

        SetupProcessServer process = new SetupProcessServer();
        process.init(m_parameters, null);
        // The server is named by the "handle-server-machine-name" parameter, and its OS flavor is
        // then replaced with the local machine's.
        m_server = new ServerParameters(process, "handle-server-machine-name", false);
        m_server.setOsFlavor(new LocalOsDetails().getOsFlavor());

    }
    
    private void createSetupXmlFile() throws PssInternalException
    {
        // For example, an output folder "out" gives "out/setup.xml".
        String setupFilePath = m_setupFileOutputFolder + "/" + "setup.xml";

        (new EnhancedFile(setupFilePath)).createWithData((new SetupFile(m_server).getContent()));
    }

	
	////////////////////////////////////////////////////////////////////////
	//      Security
	////////////////////////////////////////////////////////////////////////
	
	@Override
	protected Permission getRequiredPermission() throws PssInternalException
	{
		// Only users holding the install administration permission may run this driver.
		return UserPermissionsManager.ADMINISTRATE_INSTALL;
	}

}
