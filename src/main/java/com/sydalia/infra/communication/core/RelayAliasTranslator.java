/*
 * Turns a routing alias into the form used to reach its target, caching each result in a static
 * table that all instances share. getTranslatedAlias checks the cache first. On a miss,
 * translateAlias resolves the alias to a DbServer, and if that server's proxy relays, it prefixes
 * "/proxy/<proxyId>". For "/install_id/" aliases it also swaps the installation id for the proxy's
 * own id. clearCache installs a fresh table.
 */
package com.sydalia.infra.communication.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.communication.AliasTranslator;
import com.sydalia.shared.communication.TargetRouterData;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class RelayAliasTranslator {

    private static volatile Hashtable<String, String> m_cache = new Hashtable<>();

    private String m_alias;

    public RelayAliasTranslator(String alias) {
        m_alias = alias;
    }

    public String getTranslatedAlias() throws PssInternalException {
        // The volatile field is read once, so this get and the later put use the same table even
        // if clearCache runs in between.
        Hashtable<String, String> cache = m_cache;
        String translatedAlias = cache.get(m_alias);
        if (translatedAlias == null) {
            translatedAlias = translateAlias();
            // Aliases that come out unchanged are cached too, so later calls skip the lookup.
            cache.put(m_alias, translatedAlias);
        }
        return translatedAlias;
    }

    public static void clearCache() throws PssInternalException {
        // Replacing the table instead of clearing it lets callers already holding the old one
        // finish against it.
        m_cache = new Hashtable<>();
    }

    private String translateAlias() throws PssInternalException {
        String translatedAlias = m_alias;
        AliasTranslator translator = new AliasTranslator(m_alias);
        TargetRouterData targetRouterData = translator.getRoutingData();
        DbServer dbServer = DbServer.loadByFullNameAndPort(targetRouterData.getAddress(), targetRouterData.getMainPort(), false, true);
        if (isRelayToServersRequired(dbServer.getProxy())) {
            // For example, "/install_id/12" with proxy 5, whose translated id for installation 12
            // is 40, becomes "/proxy/5/install_id/40".
            if (m_alias.startsWith("/install_id/")) {
                StringTokenizer token = new StringTokenizer(m_alias, "/");
                // Skips the "install_id" token, so the next token is the numeric id, which
                // Integer.parseInt rejects with NumberFormatException if it is not a number.
                token.nextToken();
                String installationId = token.nextToken();
                DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndMainId(dbServer.getProxy(),
                        Integer.parseInt(installationId), DbInstallation.class.getSimpleName(), true);
                translatedAlias = "/install_id/" + dbProxyTranslatedId.getIdProxy();
            }
            translatedAlias = "/proxy/" + dbServer.getProxy().getId() + translatedAlias;
        }
        return translatedAlias;
    }

    public static boolean isRelayToServersRequired(DbProxy dbProxy) throws PssInternalException {
        // The main infrastructure's proxy never needs relaying, whatever its relay flag says.
        if (dbProxy.equals(RegisteredProductInfrastructure.TYPE_MAIN.getProxy())) {
            return false;
        } else if (dbProxy.getRelayToServers() == false) {
            return false;
        }
        return true;
    }
}
