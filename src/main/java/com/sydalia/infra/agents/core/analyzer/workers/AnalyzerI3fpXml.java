/*
 * Loads the site configuration for the agent's server and adds a corrupt-configuration message
 * when its local name differs from the server's name in the database.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class AnalyzerI3fpXml extends AbstractLocalIvpAnalyzer {
  @Override
  protected void analyzeOnMain() throws PssInternalException {
    DbServer dbServer = getAgent().getServer();
    boolean generateHash = shouldGenerateHash(dbServer);
    SiteConfiguration configuration =  SiteConfiguration.getServerSiteConfiguration(dbServer, generateHash);

    // String.equals is exact and case-sensitive, so any difference, including case alone, adds the
    // message.
    if (configuration.getLocalName().equals(dbServer.getName())) {
      return;
    }

    UiMessage message = new UiMessage(11287, "i3fp corrupt");
    addMessage(message);
  }

  /**
   * Looks up the server's version in the cached server versions. Versions below 9.5.0 give true;
   * 9.5.0 and later give false.
   */
  private boolean shouldGenerateHash(DbServer dbServer) throws PssInternalException {
    ServersVersions versions = UpdatesCache.getServersVersions(false);
    UpdateVersion serverVersion = versions.getServerVersion(dbServer);
    UpdateVersion v950 = new UpdateVersion("9.5.0");
    return serverVersion.isLowerThan(v950);
  }
}
