package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.install.ServersDiskSpace;
import com.sydalia.infra.update.core.install.UpdateClassMode;
import com.sydalia.infra.update.core.install.UpdatesApplyParameters;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Starts the restart of the main server for the update that prepareRestart chose: the update's
 * class runs its restart step on the main server. RequestRestartComplete reads the outcome once
 * the server is back.
 */
public class RequestRestartStart implements InterfaceRequestXml {
    public static final String REQUEST_CODE = "restart-start";
    public static final String ELEMENT_UPDATE_ID = "update-id";
    public static final String ELEMENT_UPDATE_ID_FROM_CLI = "update-id-from-cli";

    /** Set by AppliedUpdates.prepareRestart; null until an update needing a restart is prepared. */
    public static Update m_update;

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

    @Override
    public void doWork(Element requestElem, Element outputElem) throws Throwable {
        Update update = m_update;
        // The command line prepares in a JVM of its own and names the update instead.
        String cliUpdateId = requestElem.getChildText(ELEMENT_UPDATE_ID_FROM_CLI);
        if (cliUpdateId != null) {
            update = UpdateLoader.loadUpdate(new UpdateId(cliUpdateId));
        }
        if (update == null) {
            throw new InfraException(null, "no update prepared for restart");
        }
        DbServer main = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
        String tempFolder = "./products/i3fp/update/temp/" + new EnhancedTime().getTimeForFileName() + "_restart";
        UpdatesApplyParameters parameters = new UpdatesApplyParameters(UpdateClassMode.RESTART, null, tempFolder, new ServersDiskSpace(),
                update.getManifest().getVersions().getCdVersion(), new UiLanguage(requestElem), null, new UpdatesIds(update.getId()));
        update.getManifest().getInstaller().invoke(parameters, update, main);
        outputElem.addContent(new Element(ELEMENT_UPDATE_ID).setText(update.getId().toString()));
    }
}
