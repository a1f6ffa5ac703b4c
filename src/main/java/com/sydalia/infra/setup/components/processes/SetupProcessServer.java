/*
 * Defines the "server" setup process, which installs one mandatory component of type TYPE_BA on a
 * machine named by the "handle-server-machine-name" parameter. Input entries come from a static
 * builder that other processes can reuse under their own parameter prefix. When the process loads
 * its own parameters, it reads the server and the TYPE_FOCAL proxy server from the database and
 * writes per-server parameters keyed by machine name. Static helpers check through a database
 * query whether infrastructure is already on a server, and strip the per-server port, relay and
 * JRE parameters again.
 */
package com.sydalia.infra.setup.components.processes;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.server.EntryServerAuthenticationValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerAutomaticWaitForStartup;
import com.sydalia.infra.setup.components.entries.server.EntryServerForceAdvanced;
import com.sydalia.infra.setup.components.entries.server.EntryServerInstallPassword;
import com.sydalia.infra.setup.components.entries.server.EntryServerInstallUser;
import com.sydalia.infra.setup.components.entries.server.EntryServerInstallationFolder;
import com.sydalia.infra.setup.components.entries.server.EntryServerInstallationFolderValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerJre;
import com.sydalia.infra.setup.components.entries.server.EntryServerJreValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerNameFix;
import com.sydalia.infra.setup.components.entries.server.EntryServerNameVerify;
import com.sydalia.infra.setup.components.entries.server.EntryServerNameVerifySyntax;
import com.sydalia.infra.setup.components.entries.server.EntryServerOsFlavor;
import com.sydalia.infra.setup.components.entries.server.EntryServerOsFlavorForCli;
import com.sydalia.infra.setup.components.entries.server.EntryServerOsType;
import com.sydalia.infra.setup.components.entries.server.EntryServerPermissionsCheck;
import com.sydalia.infra.setup.components.entries.server.EntryServerPing;
import com.sydalia.infra.setup.components.entries.server.EntryServerPort;
import com.sydalia.infra.setup.components.entries.server.EntryServerPortValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerRelay;
import com.sydalia.infra.setup.components.entries.server.EntryServerRelayValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerSecuredProtocol;
import com.sydalia.infra.setup.components.entries.server.EntryServerSecuredProtocolValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerSecurityPassword;
import com.sydalia.infra.setup.components.entries.server.EntryServerSecurityPasswordValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerServiceDomain;
import com.sydalia.infra.setup.components.entries.server.EntryServerServiceDomainValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerServiceMode;
import com.sydalia.infra.setup.components.entries.server.EntryServerServiceModeValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerServicePassword;
import com.sydalia.infra.setup.components.entries.server.EntryServerServiceUser;
import com.sydalia.infra.setup.components.entries.server.EntryServerServiceUserValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerSetupXml;
import com.sydalia.infra.setup.components.entries.server.EntryServerSyntax;
import com.sydalia.infra.setup.components.entries.server.EntryServerUninstallAllowed;
import com.sydalia.infra.setup.components.entries.server.EntryServerUniqueId;
import com.sydalia.infra.setup.components.entries.server.EntryServerUniqueIdValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerVerifyConnectionWindowsAutomatic;
import com.sydalia.infra.setup.components.entries.server.EntryServerVerifyConnectionWithUser;
import com.sydalia.infra.setup.components.entries.server.EntryServerVerifyConnectionWithoutUser;
import com.sydalia.infra.setup.components.entries.server.EntryServerVersionValidate;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessPriority;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.HashSet;

public class SetupProcessServer extends SetupProcess {

    /**
     * Value returned by getName and used as this process's identifier.
     */
    public static final String	PROCESS_NAME				                = "server";

    public static final String PARAMETER_DISABLE_SERVER_ACTION_ITEMS        = "disable-server-action-items";
    public static final String PARAMETER_CLUSTER_ID                         = "cluster-id";
    public static final String PARAMETER_PACKAGES_AS_ZIP                    = "packages-as-zip";

    public static final String SERVER_NAME_PREFIX			                = "handle";
    /**
     * Evaluates to "handle-server-machine-name"; getCollectionEntries cuts the
     * "-server-machine-name" suffix from it to get back the "handle" prefix.
     */
    public static final String PARAMETER_SERVER_NAME		                = SERVER_NAME_PREFIX + "-server-machine-name";
    /**
     * Written by loadSelfParameters with the full name of the TYPE_FOCAL server installed on the
     * proxy.
     */
    public static final String	PARAMETER_I3FP_NAME		                    = "i3fp-server-machine-name";
    public static final String PARAMETER_LISTENER_RUNNING                  = "listener-running";

    @Override
    public String getName()
    {
        return PROCESS_NAME;
    }

    @Override
    public String getNiceName() throws PssInternalException {
        // The message language is derived from this process's own parameters, so the nice name
        // follows whatever language they select.
        UiLanguage uiLanguage = new UiLanguage(getParameters());
        UiMessageConstants messageConstants = new UiMessageConstants(uiLanguage);
        return messageConstants.getConstantSafe("IN_SETUP_PROCESS_SERVER");
    }

    public String getServerName() throws PssInternalException
    {
        // The value is lowercased, so "SrvA" becomes "srva"; the database lookup and the "-" +
        // name parameter keys in loadSelfParameters use this lowercase form.
        String serverName = getParameters().getParameterValue(PARAMETER_SERVER_NAME, true);
        serverName = EnhancedString.lower(serverName);
        return serverName;
    }

    @Override
    protected SetupProcessPriority getPriority()
    {
        return SetupProcessPriority.SERVER;
    }

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException {
        // Base entries come first and the server entries are appended after them.
        CollectionEntries entries = super.getCollectionEntries();
        // Passes this class's own parameter name with no advanced parameter name, so every server
        // entry gets prefix "handle" and a null advanced name.
        entries.addEntries(getCollectionEntries(this, PARAMETER_SERVER_NAME, null));
        return entries;
    }

    /**
     * Static so that other processes can build the same server entries under another prefix;
     * parameterName must end with "-server-machine-name".
     */
    public static CollectionEntries getCollectionEntries(SetupProcess process, String parameterName, String advancedParameterName) throws PssInternalException {
        CollectionEntries collectionEntries = new CollectionEntries();

        // Cuts by length only, without checking the suffix. For "handle-server-machine-name" (26
        // chars) minus 20 chars this gives "handle". A name shorter than 20 chars makes substring
        // throw StringIndexOutOfBoundsException.
        String prefix = parameterName.substring(0, parameterName.length() - "-server-machine-name".length());

        collectionEntries.addEntry(new EntryServerServiceDomain(process, prefix, advancedParameterName));

        collectionEntries.addEntry(new EntryServerServiceDomainValidate(process, prefix, advancedParameterName));

        collectionEntries.addEntry(new EntryServerServiceMode(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerServiceModeValidate(process, prefix, advancedParameterName));

        collectionEntries.addEntry(new EntryServerServicePassword(process, prefix, advancedParameterName));

        collectionEntries.addEntry(new EntryServerServiceUser(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerServiceUserValidate(process, prefix, advancedParameterName));

        collectionEntries.addEntry(new EntryServerUninstallAllowed(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerUniqueId(process, prefix, advancedParameterName));
        // The OS type and OS flavor entries take only the process, not the prefix or advanced
        // name, unlike the other entries here.
        collectionEntries.addEntry(new EntryServerOsType(process));
        collectionEntries.addEntry(new EntryServerOsFlavor(process));
        collectionEntries.addEntry(new EntryServerSyntax(process, prefix, advancedParameterName));

        collectionEntries.addEntry(new EntryServerUniqueIdValidate(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerInstallationFolder(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerInstallationFolderValidate(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerOsFlavorForCli(process, prefix, advancedParameterName));

        collectionEntries.addEntry(new EntryServerInstallUser(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerInstallPassword(process, prefix, advancedParameterName));

        collectionEntries.addEntry(new EntryServerRelay(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerRelayValidate(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerJre(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerJreValidate(process, prefix, advancedParameterName));

        collectionEntries.addEntry(new EntryServerSecuredProtocol(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerSecuredProtocolValidate(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerSecurityPasswordValidate(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerSecurityPassword(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerPort(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerPortValidate(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerNameFix(process, prefix, advancedParameterName));

        collectionEntries.addEntry(new EntryServerPing(process, prefix, advancedParameterName));

        collectionEntries.addEntry(new EntryServerAutomaticWaitForStartup(process, prefix, advancedParameterName));

        collectionEntries.addEntry(new EntryServerVerifyConnectionWithUser(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerVerifyConnectionWithoutUser(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerVerifyConnectionWindowsAutomatic(process, prefix, advancedParameterName));

        collectionEntries.addEntry(new EntryServerSetupXml(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerForceAdvanced(process, prefix, advancedParameterName));

        collectionEntries.addEntry(new EntryServerNameVerify(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerNameVerifySyntax(process, prefix, advancedParameterName));
        collectionEntries.addEntry(new EntryServerVersionValidate(process, prefix, advancedParameterName));

        collectionEntries.addEntry(new EntryServerPermissionsCheck(process, prefix, advancedParameterName));

        collectionEntries.addEntry(new EntryServerAuthenticationValidate(process, prefix, advancedParameterName));

        return collectionEntries;
    }

    @Override
    protected SetupProcesses getRequiredProcesses() throws PssInternalException {
        // No prerequisite processes are declared; null is returned rather than an empty
        // SetupProcesses.
        return null;
    }

    @Override
    protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {

        // Base parameters are loaded before the server-specific values below are derived from
        // them.
        super.loadSelfParameters(loadPasswords, blockByServerVersion);

        String serverName = getServerName();

        DbProxy proxy             = getProxy();
        // Looks the server up on the current proxy by the lowercased name from getServerName.
        DbServer dbServer         = DbServer.loadByProxyAndName(proxy, serverName, true, true);
        // A second server, the one where TYPE_FOCAL is installed on the same proxy, supplies the
        // name and port written below.
        DbServer infraProxyDbServer = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(proxy);

        // Keys are suffixed with the machine name, so parameters for several servers can live in
        // one parameter set, e.g. "server-machine-flavor-srva".
        getParameters().setParameter("server-machine-flavor-" + serverName, dbServer.getOsFlavor());
        // isInstalledOnServer later reads this proxy id back as an integer.
        getParameters().setParameter("detected-proxy-id", proxy.getId());
        getParameters().setParameter("server-machine-installation-folder-" + serverName, dbServer.getInstallationFolder());
        getParameters().setParameter(PARAMETER_I3FP_NAME, infraProxyDbServer.getFullName());
        // This port key uses the proxy server's full name, while loadServerParameters keys the
        // port by DbServer.getName().
        getParameters().setParameter("server-machine-port-" + infraProxyDbServer.getFullName(), infraProxyDbServer.getPort());

        // Port, relay and JRE are added last. The optional version check runs only at this point,
        // after the flavor, proxy and folder parameters above are already set.
        loadServerParameters(dbServer, getParameters(), blockByServerVersion);
    }

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException {

        ComponentsInstallations componentsInstallations = new ComponentsInstallations();

        FactoryComponentInstallation factoryComponentInstallation = new FactoryComponentInstallation();

        // Exactly one component is produced: TYPE_BA, mandatory and unique, bound to the machine
        // named by PARAMETER_SERVER_NAME.
        ComponentInstallation componentInstallationBA = factoryComponentInstallation.produceMandatoryUnique(this, RegisteredProductInfrastructure.TYPE_BA, PARAMETER_SERVER_NAME);
        componentsInstallations.addComponentInstallation(componentInstallationBA);

        return componentsInstallations;
    }

    /**
     * Shared static loader for the port, relay and JRE of one server, keyed by dbServer.getName();
     * removeServerNonUserParameters removes these same three prefixes.
     */
    public static void loadServerParameters(DbServer dbServer, SetupParameters parameters, boolean blockByServerVersion) throws PssInternalException
    {
        if (blockByServerVersion)
        {
            // The check runs before any parameter is written, so an exception from it leaves all
            // three parameters unset.
            EntryServerVersionValidate.validateServerVersion(dbServer, false);
        }

        parameters.setParameter("server-machine-port-" + dbServer.getName(), dbServer.getPort());
        parameters.setParameter("server-machine-use-communication-relay-" + dbServer.getName(), dbServer.getRelay());
        parameters.setParameter("server-machine-use-jre-" + dbServer.getName(), dbServer.getJre());
    }

    @Override
    public boolean isSameEntity(SetupProcess otherSetupProcess) throws PssInternalException
    {
        // Processes count as the same entity only if the base comparison holds and both name the
        // same server machine.
        if (!super.isSameEntity(otherSetupProcess))
        {
            return false;
        }

        String thisServerName  = getParameters().getParameterValue(PARAMETER_SERVER_NAME, true);
        String otherServerName = otherSetupProcess.getParameters().getParameterValue(PARAMETER_SERVER_NAME, true);
        // The raw parameter values are compared with case-sensitive equals, unlike getServerName,
        // so "SRV1" and "srv1" count as different entities here.
        if (!thisServerName.equals(otherServerName))
        {
            return false;
        }

        return true;
    }

    /**
     * The prefix picks which process's server parameter to read, e.g. "handle" reads
     * "handle-server-machine-name". "detected-proxy-id" must already be present, as
     * loadSelfParameters writes it.
     */
    public static boolean isInstalledOnServer(SetupParameters parameters, String setupProcessNamePrefix) throws PssInternalException {

        String serverName = parameters.getParameterValue(setupProcessNamePrefix + "-server-machine-name", true);
        int detectedProxyId = parameters.getParameterValueAsInteger("detected-proxy-id", true);

        SetupParameters setupParams = new SetupParameters();
        setupParams.setParameter("server_name", serverName);
        setupParams.setParameter("proxy_id", detectedProxyId);
        // Runs the named query "IsInfraInstalledOnServer" from in_setup.xml with the server name
        // and proxy id bound as server_name and proxy_id.
        I3DbResultSetQuery resultSetQuery = new I3DbResultSetQuery("IsInfraInstalledOnServer", "in_setup.xml", setupParams, null);
        try
        {
            // Any returned row means installed; the rows themselves are not inspected.
            if (resultSetQuery.getNext() != null)
            {
                return true;
            }
        }
        finally
        {
            // Runs on both the true return and on an exception from getNext, so the query is freed
            // on every path.
            resultSetQuery.free();
        }

        return false;
    }

    @Override
    public void removeNonUserParameters() throws PssInternalException
    {
        // The base removal runs first, then at most one JRE parameter is removed here, unlike the
        // static removeServerNonUserParameters, which removes all matches of three prefixes.
        super.removeNonUserParameters();

        // removes the first JRE parameter found, if any
        String firstParameterName = "";
        // Only the name is recorded during the loop, and the removal happens after it, so the
        // iterated collection is not changed while the loop walks it. Which JRE entry is found
        // first depends on the iteration order of the parameter collection.
        for (Parameter parameter : getParameters().getParameters().values())
        {
            firstParameterName = parameter.getName();
            if (firstParameterName.startsWith("server-machine-use-jre-"))
            {
                break;
            }
        }

        // The check is repeated because a loop that ends without break leaves the last parameter's
        // name here, which does not match. An empty parameter set leaves "" and nothing is
        // removed.
        if (firstParameterName.startsWith("server-machine-use-jre-"))
        {
            getParameters().removeParameter(firstParameterName);
        }
    }

    /**
     * Removes every port, communication-relay and JRE parameter, whatever server name they are
     * keyed by. Flavor, installation folder, detected proxy id and the I3FP name are left in
     * place.
     */
    public static void removeServerNonUserParameters(SetupParameters parameters) throws PssInternalException
    {
        // Names are gathered into a set first and removed in a second pass, so the collection
        // being iterated is not modified during the first loop.
        HashSet<String> toRemove = new HashSet<>();
        for (Parameter parameter : parameters.getParameters().values())
        {
            String name = parameter.getName();
            if (name.startsWith("server-machine-port-") ||
                    name.startsWith("server-machine-use-communication-relay-") ||
                    name.startsWith("server-machine-use-jre-"))
            {
                toRemove.add(name);
            }
        }

        for (String name : toRemove)
        {
            parameters.removeParameter(name);
        }
    }
}
