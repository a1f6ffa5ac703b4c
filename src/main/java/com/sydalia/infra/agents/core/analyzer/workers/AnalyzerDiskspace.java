/*
 * Compares the free disk space reported for the agent's server, read through a file handler on
 * /server_id/ followed by the server id, with the required-mega setting. When space is short it
 * adds a message with the folder, the server and both sizes.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.ui.UiByteSize;
import com.sydalia.shared.util.ui.UiMessage;

public class AnalyzerDiskspace extends AbstractLocalIvpAnalyzer {
  @Override
  protected void analyzeOnMain() throws PssInternalException {
    DbServer server = getAgent().getServer();
    FilesHandler handler = new FilesHandler("/server_id/" + server.getId(), true);

    long freeBytes = handler.freeSpaceBytes(".");
    // Converts megabytes to bytes: 500 gives 524288000. Since the setting is a long, the product
    // is computed in long arithmetic.
    long requiredBytes = 1024 * 1024 * getSettings().getSettingLong("required-mega", true);
    // Exactly the required amount passes.
    if (freeBytes >= requiredBytes) {
      return;
    }

    UiMessage message = new UiMessage(11579, "not enough diskspace");
    message.setParameter("folder", server.getInstallationFolder());
    message.setParameter("server", server.getName());
    message.setParameter("free", UiByteSize.getText(freeBytes));
    message.setParameter("required", UiByteSize.getText(requiredBytes));
    addMessage(message);
  }
}
