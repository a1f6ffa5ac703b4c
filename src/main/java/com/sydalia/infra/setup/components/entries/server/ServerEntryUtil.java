/*
 * Decides, for one server section of a setup entry, whether the section is in scope and mandatory,
 * and reads that server's settings from the entry's parameters. Every lookup starts from the
 * parameter named by the prefix plus "-server-machine-name", whose value is the server name. That
 * name is then appended to other parameter names to build per-server keys. Apart from the two
 * constructor values, the only state is m_scope, the scope that isScopeExists last added; it is
 * swapped out when that method adds a new one.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntry;
import com.sydalia.shared.exception.PssInternalException;

public class ServerEntryUtil
{
    private String m_serverPrefix;
    private String m_existsParameter;
    /**
     * Scope added by the last successful isScopeExists call; null until then.
     */
    private String m_scope = null;

    public ServerEntryUtil(String serverPrefix, String existsParameter) {
        this.m_serverPrefix = serverPrefix;
        this.m_existsParameter = existsParameter;
    }

    public void handleScope(CollectionEntry entry) throws PssInternalException {
        entry.addScope(m_serverPrefix + "-server-machine-name");
        if (m_existsParameter != null)
            entry.addScope(m_existsParameter);
    }

    /**
     * Returns true without touching scopes when serverParameterPrefix is null or no server name is
     * set. Returns false when the exists flag is not true, "detected-proxy-id" is absent, or the
     * server is already installed. Otherwise it registers serverParameterPrefix plus the name as a
     * scope: prefix "srv-" and name "host1" give "srv-host1".
     */
    public boolean isScopeExists(CollectionEntry entry, String serverParameterPrefix, boolean forceMandatory) throws PssInternalException {
        if (serverParameterPrefix == null)
            return true;

        if (this.m_existsParameter != null) {
            Boolean exists = entry.getParameters().getParameterValueAsBoolean(this.m_existsParameter, forceMandatory);
            // A missing exists value counts the same as false.
            if ((exists == null) || (!exists.booleanValue()))
                return false;
        }

        String name = entry.getParameters().getParameterValue(this.m_serverPrefix + "-server-machine-name", forceMandatory);
        if (name == null)
            return true;

        // Only the presence of the parameter is checked; its value is not read.
        if (entry.getParameters().getParameter("detected-proxy-id", false) == null)
            return false;

        if (SetupProcessServer.isInstalledOnServer(entry.getParameters(), this.m_serverPrefix))
            return false;

        // The previous scope is removed first, so a changed server name does not leave its old
        // scope on the entry.
        if (this.m_scope != null)
            entry.removeScope(this.m_scope);
        this.m_scope = (serverParameterPrefix + name);
        entry.addScope(this.m_scope);
        return true;
    }

    public boolean isMandatory(CollectionEntry entry) throws PssInternalException {
        return isMandatory(entry, false);
    }

    /**
     * Checks run in this order: ignore-parameter-change mode gives false, no exists flag gives
     * true, an unset flag gives true, and a false flag gives false. After that, unless
     * isRequiredForExistingServer is set, a server that is named and already installed gives
     * false.
     */
    public boolean isMandatory(CollectionEntry entry, boolean isRequiredForExistingServer) throws PssInternalException {
        if (ServerOperationMode.produce(entry.getParameters()).isIgnoreParametersChange()) {
            return false;
        }

        if (this.m_existsParameter == null) {
            return true;
        }

        Boolean exists = entry.getParameters().getParameterValueAsBoolean(this.m_existsParameter, true);
        if (exists == null) {
            return true;
        }
        if (!exists.booleanValue()) {
            return false;
        }

        if (!isRequiredForExistingServer) {
            String parameter = this.m_serverPrefix + "-server-machine-name";
            if ((entry.getParameters().getParameter(parameter, false) != null) &&
                    (SetupProcessServer.isInstalledOnServer(entry.getParameters(), this.m_serverPrefix))){
                return false;
            }
        }

        return true;
    }

    /**
     * Returns an empty string, not null, when no server name is set; otherwise requiredField plus
     * the name, so "port-" and "h1" give "port-h1".
     */
    public String getRequiredField(CollectionEntry entry, String requiredField) throws PssInternalException {
        String name = entry.getParameters().getParameterValue(this.m_serverPrefix + "-server-machine-name", false);
        if (name == null) {
            return "";
        }
        return requiredField + name;
    }

    /**
     * Reads "server-machine-port-<name>" from the defaults first and falls back to the entry
     * parameters.
     */
    public int getServerPort(CollectionEntry entry) throws PssInternalException {
        String portParameter = getParameterName(entry, "server-machine-port-");
        Integer port = entry.getDefaults().getParameterValueAsInteger(portParameter);
        if (port == null) {
            port = entry.getParameters().getParameterValueAsInteger(portParameter, true);
        }
        return port.intValue();
    }

    /**
     * A "server-machine-physical-name-<name>" value overrides the logical server name when
     * present.
     */
    public String getServerFullName(CollectionEntry entry) throws PssInternalException {
        String parameter = "server-machine-physical-name-" + getServerName(entry);
        String value = entry.getParameters().getParameterValue(parameter, false);
        if (value != null) {
            return value;
        }
        return getServerName(entry);
    }

    public String getServerName(CollectionEntry entry) throws PssInternalException {
        String parameter = this.m_serverPrefix + "-server-machine-name";
        return entry.getParameters().getParameterValue(parameter, true);
    }

    public String getServerParameter(CollectionEntry entry) throws PssInternalException {
        return this.m_serverPrefix + "-server-machine-name";
    }

    public String getParameterName(CollectionEntry entry, String parameter) throws PssInternalException {
        String name = getServerName(entry);
        return parameter + name;
    }

    /**
     * Only runs when a GUI API exists. It copies the per-server value into a default stored under
     * the bare parameterName. loadDefaultForChangedServerName copies it back under the current
     * server's key.
     */
    public void setDefaultForChangedServerName(CollectionEntry entry, String parameterName) throws PssInternalException {
        if (entry.getSetupProcess().getGuiApi() == null) {
            return;
        }
        String value = entry.getParameters().getParameterValue(getParameterName(entry, parameterName), true);
        entry.getDefaults().setDefaultValue(parameterName, value);
    }

    /**
     * Returns true only when a GUI API exists, the process is a SetupProcessServer, and a default
     * stored under the bare name was copied to the current server's key.
     */
    public boolean loadDefaultForChangedServerName(CollectionEntry entry, String parameterName) throws PssInternalException {
        if (entry.getSetupProcess().getGuiApi() == null) {
            return false;
        }
        if (!(entry.getSetupProcess() instanceof SetupProcessServer)) {
            return false;
        }

        String value = entry.getDefaults().getParameterValue(parameterName);
        if (value == null) {
            return false;
        }
        entry.getDefaults().setDefaultValue(getParameterName(entry, parameterName), value);
        return true;
    }

    public DbServer getInstalledDbServer(CollectionEntry entry) throws PssInternalException {
        DbServer dbServer = DbServer.loadByProxyAndName(entry.getSetupProcess().getProxy(), getServerName(entry), false, false);

        // A server found by proxy and name is still treated as not installed when containsListener
        // reports no registered listener for it.
        if ((dbServer != null) && (!RegisteredProductInfrastructure.containsListener(dbServer, false))) {
            dbServer = null;
        }
        return dbServer;
    }
}
