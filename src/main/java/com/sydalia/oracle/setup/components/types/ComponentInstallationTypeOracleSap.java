/*
 * Manages registry settings for an interpoint installation stored under the product's instance
 * registry path. initRegistryParameters binds six parameters, one of them encrypted, to keys in
 * the interpoint subtree of that path. copy then moves each value in a fixed order and hands a
 * LoadPasswords only to the encrypted password. registryAdd runs this in install mode with no
 * LoadPasswords and then syncs the instance path to the process proxy. registryLoad runs it in
 * load mode with the caller's LoadPasswords. registryRemove deletes the whole interpoint subtree.
 * One installer is supplied and no package specifier.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeInterpoint;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.installers.InstallerOracleSap;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeOracleSap extends ComponentInstallationTypeInterpoint
{
    /**
     * This and the other parameter fields are null until initRegistryParameters runs. Both public
     * entry points call it before copy and rebuild the fields on every call.
     */
    private RegistryParameter m_sapSystem;
    private RegistryParameter m_sapUser;
    private RegistryParameter m_sapApplicationServer;
    private RegistryParameter m_sapSystemNumber;
    private RegistryParameter m_sapClientId;
    /**
     * This is the encrypted variant, and the only parameter whose copy takes a LoadPasswords.
     */
    private RegistryParameterEncrypted m_sapPassword;

    public ComponentInstallationTypeOracleSap()
    {
        super( RegisteredProductOracle.PRODUCT_CODE, RegisteredProductOracle.INSTALLATION_SAP );
    }

    private void initRegistryParameters( SetupProcess setupProcess ) throws PssInternalException
    {
        // The cast requires a SetupProcessAppTierWithCollector, so any other process type throws
        // ClassCastException before any parameter is built.
        SetupProcessAppTierWithCollector process = ( SetupProcessAppTierWithCollector ) setupProcess;

        // The prefix is joined directly to relative keys, so it must end with a separator. For
        // example, a prefix ending in '/' gives '.../interpoints/SAP/pss_sap_user'.
        String prefix = getInstanceRegistryPath( process );
        m_sapSystem = new RegistryParameter( "oracle-sap-system-name",   prefix + "interpoints/SAP/pss_sap_instance_name" );
        m_sapUser = new RegistryParameter( "oracle-sap-user",   prefix + "interpoints/SAP/pss_sap_user" );
        m_sapApplicationServer = new RegistryParameter( "oracle-sap-default-application-server",   prefix + "interpoints/SAP/pss_sap_server" );
        m_sapSystemNumber = new RegistryParameter( "oracle-sap-system-number",    prefix + "interpoints/SAP/pss_sap_service" );
        m_sapClientId = new RegistryParameter( "oracle-sap-client-id",    prefix + "interpoints/SAP/pss_sap_client" );
        m_sapPassword = new RegistryParameterEncrypted( "oracle-sap-encrypted-password",   prefix + "interpoints/SAP/pss_sap_password" , false);
    }

    private void copy( boolean installMode, SetupProcess process, LoadPasswords loadPasswords ) throws PssInternalException
    {
        m_sapSystem.copy( process, installMode );
        m_sapApplicationServer.copy( process, installMode );
        m_sapSystemNumber.copy( process, installMode );
        m_sapUser.copy( process, installMode );
        // Only the password copy receives loadPasswords. When registryAdd is the caller, this
        // value is null.
        m_sapPassword.copy( process, installMode, loadPasswords );
        m_sapClientId.copy( process, installMode );
    }


    /**
     * Both key building and subtree deletion resolve the instance path through this helper, so all
     * of them agree on the same prefix.
     */
    private String getInstanceRegistryPath( SetupProcess process ) throws PssInternalException {
        return RegisteredProductOracle.getRegistryInstance( process );
    }

    //Registry
    public void registryLoad( SetupProcess process, LoadPasswords loadPasswords ) throws PssInternalException {
         // Rebuilds the parameters from the process's current instance path before copying them in
         // load mode.
         initRegistryParameters( process );
         copy( false, process, loadPasswords );
    }

    @Override
    public void registryAdd( SetupProcess process, DbServer dbServer ) throws PssInternalException
    {
        // Captured up front for the sync at the end. It is the same prefix the parameters are
        // built on, so the sync covers the keys just written.
        String instanceRegistryPath = getInstanceRegistryPath( process );

        initRegistryParameters( process );
        // Runs in install mode with a null LoadPasswords, which reaches only the encrypted
        // password's copy.
        copy( true, process, null );

        //finally we trigger to cater the updated info to the relevant appPax
        QuickRegistryFileSync.syncFileToProxyByPath( instanceRegistryPath, process.getProxy().getId(), false );
    }

    @Override
    public void registryRemove( SetupProcess process, DbServer dbServer ) throws PssInternalException
    {
        // Deleting the interpoint subtree under the instance path removes all six keys written by
        // registryAdd in one call.
        RegistryWrapper.delete( getInstanceRegistryPath( process ) + "interpoints/SAP", process );
    }

    @Override
    public boolean isServerValid( DbServer dbServer ) throws PssInternalException
    {
        // Accepts any server without inspecting it.
        return true;
    }

    @Override
    public Installers getInstallers( SetupProcess process, ComponentInstallation installation ) throws PssInternalException
    {
        Installers retVal = new Installers();

        // Adds a single installer, given the process and installation unchanged.
        retVal.addInstaller( new InstallerOracleSap( process , installation ) );

        return retVal;
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException
    {
        return null;
    }
}
