package com.sydalia.infra.setup.core.server.actions;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.server.ServerCheck;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Brings back the listener of a server that stopped answering. The listener is started on the
 * server itself: in GUI mode the user is asked to start it and to retry; without a GUI nobody
 * can, so the answer is no.
 */
public class ServerStartBa
{
    private GuiApi m_guiApi;

    public ServerStartBa(GuiApi guiApi)
    {
        m_guiApi = guiApi;
    }

    /**
     * @return true when the listener answers again
     */
    public boolean startListener(DbServer server) throws PssInternalException
    {
        if (!GuiApi.isGuiMode(m_guiApi))
        {
            return false;
        }
        UiMessage message = new UiMessage(CheckServerUp.ERROR_LISTENER_DOWN);
        message.setParameter("server", server.getFullName());
        message.setParameter("port", server.getPort());
        UiButtons buttons = new UiButtons();
        buttons.add(ButtonType.RETRY);
        buttons.add(ButtonType.ABORT);
        UserResponse response = m_guiApi.signalUserAction(new NotifyRequestMessageNotification(buttons, message), null);
        if (!ButtonType.RETRY.equals(response.getButton()))
        {
            return false;
        }
        boolean up = new ServerCheck(server.getFullName(), server.getPort()).isPingOk(false);
        SetupLogger.trace("listener on " + server.getName() + (up ? " is up again" : " is still down"));
        return up;
    }
}
