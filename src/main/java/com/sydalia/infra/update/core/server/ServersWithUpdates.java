package com.sydalia.infra.update.core.server;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.UpdatesSet;
import com.sydalia.infra.update.core.install.ServersGroupUpdatesInstaller;
import com.sydalia.infra.update.core.install.UpdatesApplyParameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.requests.progress.GuiApi;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.jdom.Element;

/**
 * The servers of an update session, one entry per server, each with the updates to install on it.
 */
@SuppressWarnings("serial")
public class ServersWithUpdates extends LinkedList<ServerWithUpdates> {
    private static final String MAIN_GROUP = "main";

    public ServersWithUpdates() {
    }

    /**
     * Reads back what toXml wrote: one row per server.
     */
    public ServersWithUpdates(Element xml) throws PssInternalException {
        for (Object child : xml.getChildren()) {
            add(new ServerWithUpdates((Element) child));
        }
    }

    /**
     * A second entry for a server already listed is merged into the existing one.
     */
    @Override
    public boolean add(ServerWithUpdates server) {
        ServerWithUpdates existing = get(server.getServer());
        if (existing != null) {
            existing.update(server);
            return false;
        }
        return super.add(server);
    }

    /**
     * Returns null when the server is not listed.
     */
    public ServerWithUpdates get(DbServer dbServer) {
        if (dbServer == null)
            return null;
        for (ServerWithUpdates server : this) {
            if (server.getServer().equals(dbServer))
                return server;
        }
        return null;
    }

    public DbServers getCheckedServers() {
        DbServers result = new DbServers();
        for (ServerWithUpdates server : this) {
            if (server.isChecked())
                result.add(server.getServer());
        }
        return result;
    }

    public void setChecked(boolean checked) {
        for (ServerWithUpdates server : this)
            server.setChecked(checked);
    }

    /**
     * Checks every server that is not blocked.
     */
    public void selectAll() {
        for (ServerWithUpdates server : this) {
            if (!server.isBlocked() && !server.isDisabled())
                server.setChecked(true);
        }
    }

    /**
     * Highest status priority first (blocked and mandatory before up to date); equal priorities
     * keep their order.
     */
    public void sortByPriority() {
        Collections.sort(this, new Comparator<ServerWithUpdates>() {
            public int compare(ServerWithUpdates first, ServerWithUpdates second) {
                return second.getStatus().getPriority() - first.getStatus().getPriority();
            }
        });
    }

    /**
     * Servers that no selected update reaches are listed with the status they have for the
     * unselected updates, unchecked. explicit tells whether the pairs come from explicitly
     * unselected updates; their servers keep their updates so a later check installs them.
     */
    public void updateNotCheckedServers(ServerUpdatePairList pairs, boolean explicit) throws PssInternalException {
        for (ServerUpdatePair pair : pairs) {
            if (get(pair.getServer()) != null)
                continue;
            ServerWithUpdates server = new ServerWithUpdates(pair.getUpdate(), pair.getServer(), pair.getStatus());
            if (!explicit)
                server.getUpdates().clear();
            server.setChecked(false);
            super.add(server);
        }
    }

    /**
     * A server is listed with only the updates selected explicitly; a server left with none of
     * them installs nothing of its own and is unchecked.
     */
    public void updateByExplicitOnlyView(UpdatesSet explicitUpdates) throws PssInternalException {
        for (ServerWithUpdates server : this) {
            UpdatesSet updates = server.getUpdates();
            updates.retainAll(explicitUpdates);
            if (updates.isEmpty() && server.isChecked())
                server.setChecked(false);
        }
    }

    /**
     * Checks or unchecks one server. A server sharing an update with it follows the change when
     * it must (see ServerWithUpdates.addDependServer); servers of the group changed together are
     * left to the caller.
     */
    public void updateServerSelection(GuiApi progress, DbServer dbServer, boolean check, DbServers changedTogether)
            throws PssInternalException {
        ServerWithUpdates server = get(dbServer);
        if (server == null) {
            InfraException e = new InfraException(null, "server is not part of the update");
            e.setParameter("server", dbServer.getName());
            throw e;
        }
        if (check && server.isBlocked()) {
            InfraException e = new InfraException(null, "cannot check blocked");
            e.setErrorNumber(21308);
            e.setParameter("checked-server", dbServer.getName());
            e.setParameter("depend-server", dbServer.getName());
            throw e;
        }
        server.setChecked(check);

        ServersWithUpdates dependent = new ServersWithUpdates();
        for (ServerWithUpdates other : this) {
            if (other == server || (changedTogether != null && changedTogether.contains(other.getServer())))
                continue;
            if (isSharingUpdate(server, other))
                other.addDependServer(dependent, check, dbServer);
        }
        for (ServerWithUpdates other : dependent) {
            UpdateLogger.fine("server " + other.getServer().getName() + " follows " + dbServer.getName() + " check(" + check + ")");
            other.setChecked(check);
        }
    }

    private boolean isSharingUpdate(ServerWithUpdates first, ServerWithUpdates second) {
        for (Update update : first.getUpdates()) {
            if (second.getUpdates().contains(update))
                return true;
        }
        return false;
    }

    /**
     * A checked server whose update collides with an update it does not need stops the session,
     * unless the user chose to skip collisions.
     */
    public void checkCollides(GuiApi progress, boolean skipCollides) throws PssInternalException {
        UpdatesIds newUpdates = new UpdatesIds();
        UpdatesIds oldUpdates = new UpdatesIds();
        boolean collides = false;
        for (ServerWithUpdates server : this) {
            if (server.isChecked() && server.checkCollides(newUpdates, oldUpdates))
                collides = true;
        }
        if (collides && !skipCollides) {
            InfraException e = new InfraException(null, "collision error");
            e.setParameter("new-updates", newUpdates.toString());
            e.setParameter("old-updates", oldUpdates.toString());
            throw e;
        }
    }

    /**
     * The main server's installation runs first, in the root group; each proxy's servers follow
     * in a sub-group of their own, the sub-groups in parallel.
     */
    public ServersGroupUpdatesInstaller getInstallers(UpdatesApplyParameters parameters) throws PssInternalException {
        DbServer mainServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
        ServersGroupUpdatesInstaller root = new ServersGroupUpdatesInstaller(MAIN_GROUP);
        Map<String, ServersGroupUpdatesInstaller> groups = new LinkedHashMap<String, ServersGroupUpdatesInstaller>();
        for (ServerWithUpdates server : this) {
            if (!server.isChecked())
                continue;
            if (server.getServer().equals(mainServer)) {
                root.addServer(server, parameters);
                continue;
            }
            DbProxy proxy = server.getServer().getProxy();
            String alias = proxy.getAlias();
            ServersGroupUpdatesInstaller group = groups.get(alias);
            if (group == null) {
                group = new ServersGroupUpdatesInstaller(alias);
                groups.put(alias, group);
            }
            group.addServer(server, parameters);
        }
        for (ServersGroupUpdatesInstaller group : groups.values())
            root.addSubGroup(group);
        return root;
    }

    public Element toXml(UiLanguage language, String rootName) throws PssInternalException {
        Element root = new Element(rootName);
        for (ServerWithUpdates server : this)
            root.addContent(server.toXml(language));
        return root;
    }

    public void print(Element request, PrintStream outputStream, UiLanguage language) throws PssInternalException {
        ObjectWithParametersList<ServerWithUpdates> servers = new ObjectWithParametersList<ServerWithUpdates>();
        servers.addAll(this);
        servers.setConfiguration(language);
        servers.handleListOrFilterRequest(request, outputStream, null, null, null, null);
    }

    /**
     * Writes the list to a file, as the command line shows it.
     */
    public void print(String file, UiLanguage language) throws PssInternalException {
        new XmlPrinter(toXml(language, "servers")).print(file);
    }
}
