/*
 * Represents one database server in an update run. It holds the server's status and its checked,
 * disabled and last-apply-failed flags, which drive a selection row. It is built either from a
 * DbServer plus a status, which then sets the flags, or from an XML element; getParameters and
 * toXml turn it back into a row. Equality follows the wrapped DbServer, and update merges a second
 * entry for the same server into this one.
 */
package com.sydalia.infra.update.core.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import java.io.PrintStream;

import org.jdom.Element;

public class Server implements InterfaceObjectWithParameters {

    public final static String NAME = "name";
    public final static String CHECKED = "checked";
    public final static String FAILED = "failed";
    private final static String DISABLED = "disabled";
    public final static String ID = "id";
    public final static String STATUS_CODE = "status-code";
    public final static String STATUS_DESCRIPTION = "status-text";
    public final static String STATUS_TOOLTIP = "status-tooltip";
    public final static String PROXY_ALIAS = "proxy";
    /**
     * The wrapped server; equals and hashCode depend only on it.
     */
    private DbServer m_dbServer;
    private boolean m_isChecked;
    private boolean m_isDisabled;
    private ServerStatus m_status;
    private boolean m_isLastApplyFailed;

    /**
     * The flags start false, so the server is not blocked and updateServer always applies the
     * given status, copying its checked and disabled values onto this server.
     */
    public Server(DbServer server, ServerStatus status) throws PssInternalException {
        m_dbServer = server;
        m_status = status;
        m_status.updateServer(this);
    }

    /**
     * Every child read here is mandatory. Unlike the other constructor, this one takes the flags
     * straight from the XML and does not derive them from the status.
     */
    public Server(Element server) throws PssInternalException {
        int serverId = XMLUtility.getChildTextMandatoryAsInt(server, ID);
        m_dbServer = DbServer.loadById(serverId, true);

        String status = XMLUtility.getChildTextMandatory(server, STATUS_CODE);
        m_status = ServerStatus.produce(status);

        m_isChecked = XMLUtility.getChildTextMandatoryAsBoolean(server, CHECKED);
        m_isLastApplyFailed = XMLUtility.getChildTextMandatoryAsBoolean(server, FAILED);
        m_isDisabled = XMLUtility.getChildTextMandatoryAsBoolean(server, DISABLED);
    }

    public Element toXml(UiLanguage language) throws PssInternalException {
        Parameters parameters = getParameters(language);
        return parameters.toXml("row", XmlSyntax.ROWSET);
    }

    @Override
    public Parameters getParameters(Object configuration) throws PssInternalException {
		// The configuration must be a UiLanguage, which is used for the status description and the
		// tooltip.
		UiLanguage language = (UiLanguage) configuration;
		Parameters parameters = new Parameters();
		parameters.setParameter(ID, m_dbServer.getId());
		parameters.setParameter(NAME, m_dbServer.getName());
		parameters.setParameter(PROXY_ALIAS, m_dbServer.getProxy().getAlias());
		parameters.setParameter(CHECKED, m_isChecked);
		parameters.setParameter(DISABLED, m_isDisabled);
		parameters.setParameter(STATUS_CODE, m_status);
		parameters.setParameter(STATUS_DESCRIPTION, m_status.getResourceText(language));
		parameters.setParameter(STATUS_TOOLTIP, m_status.getTooltipText(language));
		// Empty when the outcome of the last apply is unknown
		String failed = "";
		// A recorded failure wins over an up-to-date status. For example, failed with
		// UP_TO_DATE_EXPLICIT gives "true", not failed with that status gives "false", and not
		// failed with REQUIRED gives an empty value.
		if (m_isLastApplyFailed) {
			failed = "true";
		} else if (m_status.isUpToDate()){
			failed = "false";
		}
		parameters.setParameter(FAILED, failed);
		return parameters;
	}

    public void setChecked(boolean isChecked) {
        m_isChecked = isChecked;
    }

    public void setDisabled(boolean isDisabled) {
        m_isDisabled = isDisabled;
    }

    public void setFailed(boolean isFailed) {
        m_isLastApplyFailed = isFailed;
    }

    /**
     * Keeps the flags in line with the new status; for example, a blocked status leaves the server
     * disabled and unchecked.
     */
    public void setStatus(ServerStatus status) {
        m_status = status;
        setChecked(status.isChecked());
        setDisabled(status.isDisabled());
    }

    public ServerStatus getStatus() {
        return m_status;
    }

    public DbServer getServer() {
        return m_dbServer;
    }

    public boolean isFailed() {
        return m_isLastApplyFailed;
    }

    @Override
    public boolean equals(Object serverParam) {
        return equals((Server) serverParam );
    }

    public boolean equals(Server server) {
        return m_dbServer.equals(server.m_dbServer);
    }

    @Override
    public int hashCode() {
        return m_dbServer.hashCode();
    }

    /**
     * Blocked means disabled without being checked, the same rule that ServerStatus.isBlocked
     * applies to statuses.
     */
    public boolean isBlocked() {
        return m_isDisabled && !m_isChecked;
    }

    public boolean isDisabled() {
        return m_isDisabled;
    }

    /**
     * If either side is blocked, this entry becomes disabled and unchecked, and its status stays
     * as it is. Otherwise flags can only be switched on, and the status with the higher priority
     * wins. For example, UP_TO_DATE_IMPLICIT (2) merged with a checked REQUIRED (5) becomes
     * checked, with status REQUIRED.
     */
    public void update(Server addedServer) {
        if(addedServer.isBlocked() || this.isBlocked()) {
            m_isDisabled = true;
            m_isChecked = false;
        } else {
            if(addedServer.m_isDisabled) {
                m_isDisabled = true;
            }
            if(addedServer.m_isChecked) {
                m_isChecked = true;
            }
            if(addedServer.getStatus().getPriority() > m_status.getPriority()) {
                m_status = addedServer.getStatus();
            }
        }
    }

    public boolean isChecked() {
        return m_isChecked;
    }

    public void print(UiLanguage language, PrintStream printStream) throws PssInternalException {
        Element xml = toXml(language);
        XmlPrinter xmlPrinter = new XmlPrinter(xml);
        xmlPrinter.print(printStream);
    }

    @Override
    public String toString() {

        try {
            // Pads the name to 40 characters, each flag to 5 and the status to 15, which gives
            // column output; if formatting throws, only the server id is returned.
            return  EnhancedString.getPadded(m_dbServer.getName(), 40, true) +
                    " checked(" +
                    EnhancedString.getPadded(m_isChecked, 5, true) +
                    ") disabled(" +
                    EnhancedString.getPadded(m_isDisabled, 5, true) +
                    ") status(" +
                    EnhancedString.getPadded(m_status, 15, true) +
                    ")";
        } catch (Exception e) {
            return Integer.toString(m_dbServer.getId());
        }
    }
}
