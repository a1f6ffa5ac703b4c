/*
 * Sends one synchronous informer request about a focal installation, with a work mode naming the
 * operation. The request carries the installation's product and type codes, the server's proxy id,
 * and the installation id translated to the id the proxy uses. In uninstall mode the parameters
 * are built once in the constructor. In any other mode they are rebuilt on every inform call from
 * the work mode passed in.
 */
package com.sydalia.infra.setup.components.installers.focal;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;

public class InstallerFocalInformer extends InstallerComponent
{
    private static final int TIME_FOR_FOCAL_INFORM = 1 ;
    
    /**
     * Built by initializeParameters. In uninstall mode it exists from construction; otherwise it
     * stays null until the first inform call.
     */
    private InformerParameters m_parameters ;

    public InstallerFocalInformer(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
    {
        super(setupProcess, componentInstallation);

        // Because the parameters are fixed here, every inform call in uninstall mode sends
        // UNINSTALL_FOCAL, whatever work mode it is given. For example, doEdit would not send
        // REINSTALL_FOCAL.
        if(getSetupProcess().getMode() instanceof SetupModeUninstall)
            // in uninstall mode the parameters are prepared up front
            initializeParameters("UNINSTALL_FOCAL");
    }
    
    private void initializeParameters(String workMode) throws PssInternalException
    {
        DbProxy dbProxy = getSetupProcess().getProxy();
        DbInstallation dbInstallation = getComponentInstallation().getDbInstallation(false, true);
        DbServer dbServer = getComponentInstallation().getServer();
        
        // The third argument is null. The proxy id comes from the component's server, while the id
        // translation below uses the setup process proxy.
        m_parameters = new InformerParameters(dbInstallation.getProduct().getCode(), dbInstallation.getType().getCode(), null, dbServer.getProxy().getId(), workMode);
        m_parameters.setSynchronized(true);
        m_parameters.setSuppressError(true);
        
        // Maps the main installation id to the id the proxy uses for that record, keyed by the
        // DbInstallation class name.
        DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndMainId(dbProxy, dbInstallation.getId(), DbInstallation.class.getSimpleName(), true);
        String idProxy = String.valueOf(dbProxyTranslatedId.getIdProxy()) ;
        m_parameters.addFreeParameter("installation-id", idProxy);
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
         inform("INSTALL_FOCAL");
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
        inform("UNINSTALL_FOCAL");
    }

    @Override
    protected void doEdit() throws PssInternalException
    {
        inform("REINSTALL_FOCAL");
    }
    
    @Override
    protected InstallerPriority getPriority() throws PssInternalException
    {        
        // Only the mode chooses the slot; the installation type plays no part.
        if (getSetupProcess().getMode() instanceof SetupModeUninstall) return (InstallerPriority.POST_COMMIT_UNINSTALL_INFORM);
        return(InstallerPriority.POST_COMMIT_INSTALL_INFORM);
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return TIME_FOR_FOCAL_INFORM ;
    }
    
    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return TIME_FOR_FOCAL_INFORM ;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return TIME_FOR_FOCAL_INFORM ;
    }
    
    public void inform(String workMode) throws PssInternalException
    {
        // Outside uninstall mode each call replaces the previous parameters, so the request
        // reflects the current work mode and the installation as it is stored at that moment.
        if(!(getSetupProcess().getMode() instanceof SetupModeUninstall))
            initializeParameters(workMode);

        InformerRequestor requestor = new InformerRequestor() ;
        // Each call builds a new requestor holding a single request and sends it right away.
        requestor.addRequest(m_parameters);
        requestor.send() ;
    }
}
