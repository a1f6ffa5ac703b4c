package com.sydalia.infra.setup.core;

import com.sydalia.infra.setup.core.collection.Summary;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Collection entry that returns the summary of the collected parameters.
 */
public class EntrySummary extends CollectionEntryDetectOneField
{
    /**
     * List of all processes for which parameters are collected.
     */
    private SetupProcesses m_processes;

    /**
     * Ctor.
     * 
     * @param process
     *            A setup process.
     * @param processes
     *            List of all processes for which parameters are collected.
     * @throws PssInternalException
     */
    public EntrySummary(SetupProcess process, SetupProcesses processes)
        throws PssInternalException
    {
        super(process);
        m_processes = processes;
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "summary"; //$NON-NLS-1$
    }

    /**
     * Produces the summary shown to the user as the default of the "summary" field.
     */
    @Override
    protected void handleDefaults() throws PssInternalException
    {
        String summary;
        // The flag defaults to false when absent. The per-process summary is then used.
        if (getParameters().getParameterValueAsBooleanWithDefault(
            "server-machine-windows-automatic-", false)) //$NON-NLS-1$
        {
            // Only in the automatic Windows server case, the summary is a single message naming
            // the server. It does not list collected parameters.
            String serverName = getParameters().getParameterValue(
                "handle-server-machine-name", true); //$NON-NLS-1$
            UiMessage message = new UiMessage(17587);
            message.setParameter("server", serverName); //$NON-NLS-1$
            UiLanguage language = new UiLanguage(getParameters());
            summary = message.getText(language, true);
        }
        else
        {
            // Every collected process adds its part to the same Summary object. That is why the
            // whole process list is kept.
            Summary s = new Summary(getSetupProcess(), this);
            m_processes.updateSummary(s);
            summary = s.getText();
        }
        getDefaults().setDefaultValue(getRequiredField(), summary, true);
    }
}
