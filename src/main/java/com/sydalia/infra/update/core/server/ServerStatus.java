/*
 * Defines the fixed set of server statuses used when selecting updates. Each status carries the
 * checked and disabled defaults it imposes on a Server, a priority used when entries merge, and
 * whether the server counts as up to date. produce maps a stored code back to one of these
 * constants. updateServer applies a status to a server unless that server is already blocked.
 */
package com.sydalia.infra.update.core.server;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.factory.ObjectsTable;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

public class ServerStatus extends Code {

    /**
     * Priorities rise from up to date (1 to 3), through apply needed (5 and 7), to blocked (8 to
     * 12); when neither side is blocked, Server.update keeps the higher one.
     */
    public final static ServerStatus UP_TO_DATE_STAGING = new ServerStatus("UP_TO_DATE_STAGING", false, false, 1, true);
    public final static ServerStatus UP_TO_DATE_IMPLICIT = new ServerStatus("UP_TO_DATE_IMPLICIT", false, false, 2, true);
    public final static ServerStatus UP_TO_DATE_EXPLICIT = new ServerStatus("UP_TO_DATE_EXPLICIT", false, false, 3, true);

    public final static ServerStatus APPLY_REQUIRED = new ServerStatus("REQUIRED", true, false, 5, false);

    public final static ServerStatus APPLY_MADATORY = new ServerStatus("MANDATORY", true, false, 7, false);

    /**
     * The three blocked statuses are disabled and unchecked, so isBlocked is true only for them.
     */
    public final static ServerStatus BLOCKED_DUE_TO_PREREQUIREMENTS = new ServerStatus("BLOCKED_PREREQUISITES", false, true, 8, false);
    public final static ServerStatus BLOCKED_DUE_TO_VERSION_UP_TO_DATE = new ServerStatus("BLOCKED_VERSION_UPDATED", false, true, 10, true);
    public final static ServerStatus BLOCKED_DUE_TO_VERSION_NOT_UP_TO_DATE = new ServerStatus("BLOCKED_VERSION_NOT_UPDATED", false, true, 12, false);

    private static ObjectsTable<ServerStatus> m_types = null;
    private boolean m_upToDate;

    private boolean m_checked;
    private boolean m_disabled;
    private int m_priority;

    private ServerStatus(String code, boolean checked, boolean disabled, int priority, boolean upToDate) {
        super(code);
        m_checked = checked;
        m_disabled = disabled;
        m_upToDate = upToDate;
        m_priority = priority;
    }

    public int getPriority() {
        return m_priority;
    }

    /**
     * A blocked server is left untouched, so this method can never move it out of a blocked state.
     */
    public void updateServer(Server server) {
        if (server.isBlocked()) {
            return;
        }
        server.setStatus(this);
        server.setChecked(m_checked);
        server.setDisabled(m_disabled);
    }

    /**
     * Works on ServerUpdatePair entries, which are Server subtypes, as this call requires.
     */
    public void updateServers(ServerUpdatePairList servers) {
        for (ServerUpdatePair server:servers) {
            updateServer(server);
        }
    }

    public boolean isBlocked() {
        return m_disabled && !m_checked;
    }

    public boolean isChecked() {
        return m_checked;
    }

    public boolean isDisabled() {
        return m_disabled;
    }

    public boolean isUpToDate() {
        return m_upToDate;
    }

    @Override
    protected String getResourceTextPrefix() {
        return "IN_UPDATE_SERVER_STATUS_";
    }

    /**
     * Builds the code table once, on the first call; what happens with an unknown code is decided
     * by ObjectsTable.get.
     */
    public static ServerStatus produce(String value) throws PssInternalException {
        if (m_types == null) {
            ObjectsTable<ServerStatus> types = new ObjectsTable<ServerStatus>();
            types.addType(UP_TO_DATE_EXPLICIT);
            types.addType(UP_TO_DATE_STAGING);
            types.addType(UP_TO_DATE_IMPLICIT);
            types.addType(APPLY_REQUIRED);
            types.addType(APPLY_MADATORY);
            types.addType(BLOCKED_DUE_TO_PREREQUIREMENTS);
            types.addType(BLOCKED_DUE_TO_VERSION_NOT_UP_TO_DATE);
            types.addType(BLOCKED_DUE_TO_VERSION_UP_TO_DATE);

            m_types = types;
        }
        return m_types.get(value);
    }

    public String getTooltipText(UiLanguage language) throws PssInternalException {
        // The key is formed from the resource prefix, the code's translation form and a _DESC
        // suffix, and is looked up for the given language.
        String resource = getResourceTextPrefix() + getCodeForTranslation() + "_DESC";
        return new UiMessageConstants(language).getConstant(resource);
    }

}
