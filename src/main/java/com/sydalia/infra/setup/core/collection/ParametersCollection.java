package com.sydalia.infra.setup.core.collection;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.parallel.ParallelAction;
import com.sydalia.infra.setup.core.parallel.ParallelNotifier;
import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import org.jdom.Element;

/**
 * This acts as central place where the entries are scanned, and the parameters
 * get collected from the user.
 * 
 * <br>
 * Each new parameters collection gets the modified parameters from the previous
 * collection, so no parameter gets lost.
 */
public class ParametersCollection implements Cloneable
{
    /**
     * A setup process for which parameters are collected.
     */
    private SetupProcess m_process;

    /**
     * Collection of all entries, including process ones.
     */
    private CollectionEntries m_entries;

    /**
     * Contains name and values of mandatory fields for current collection.
     */
    private RequiredFields m_currentRequiredFields = new RequiredFields();

    /**
     * Ctor.
     * 
     * @param process
     *            A setup process for which parameters are collected.
     * @throws PssInternalException
     */
    public ParametersCollection(SetupProcess process)
        throws PssInternalException
    {
        m_process = process;
    }

    /**
     * Handles a GUI request. GUI parameters are copied to a new object.
     * 
     * @param guiApi
     *            A GUI connection.
     * @param actualRequestId
     *            Actual request ID to handle.
     * @param guiParameters
     *            Parameter received from GUI.
     * @param isLastCollection
     *            When this is the last collection done in this path. When true,
     *            a collection summary will be sent back.
     * @param defaults
     *            Defaults for collection, contains values entered by the user
     *            on this and previous requests.
     * @param resetScopeSnashot
     *            Reprocess scope or not.
     * @param collectionWeight
     *            Collection weight, used for estimation calculation.
     * @return Request for next parameters to be collected from the user.
     * @throws PssInternalException
     */
    public Element handleGuiRequest(GuiApi guiApi, String actualRequestId,
        Element guiParameters, boolean isLastCollection, Defaults defaults,
        boolean resetScopeSnashot, int collectionWeight)
        throws PssInternalException
    {
        String userId = guiParameters.getChildText("login-user-id"); //$NON-NLS-1$
        SetupParameters parameters = new SetupParameters(guiParameters, true);
        parameters.setParameter("login-user-id", userId); //$NON-NLS-1$
        parameters.setParameter("gui-mode", true); //$NON-NLS-1$
        // The user's GUI values go into defaults before processing, so they override computed
        // defaults.
        defaults.setParametersFromUser(parameters, false);
        // The required fields are replaced on every GUI request, from that request's parameters.
        m_currentRequiredFields.setRequiredFields(guiParameters);
        return handleParameters(guiApi, actualRequestId, parameters,
            isLastCollection, defaults, resetScopeSnashot, collectionWeight);
    }

    /**
     * Handles a batch request.
     * 
     * @param guiApi
     *            A GUI connection.
     * @param parameters
     *            Parameters of the batch request.
     * @param blockLoadParameters
     *            When true, the stored parameters are not loaded, and the given
     *            parameters are used as the parameters before edit change.
     * @return Request for next parameters to be collected from the user.
     * @throws PssInternalException
     */
    public Element handleBatchRequest(GuiApi guiApi,
        SetupParameters parameters, boolean blockLoadParameters)
        throws PssInternalException
    {
        /*
         * in edit and uninstall modes, the stored parameters are loaded and the
         * given parameters are applied over them.
         */
        String setupMode = parameters.getParameterValue("setup-mode", true); //$NON-NLS-1$
        SetupMode mode = new FactorySetupMode().produce(setupMode);
        // When blocked, the given parameters become the pre-edit baseline, and nothing stored is
        // loaded.
        if (blockLoadParameters == true)
        {
            m_process.getParametersBeforeEditChange().setParameters(parameters);
        }
        else
        {
            if (mode instanceof SetupModeEdit || mode instanceof SetupModeUninstall)
            {
                // The stored parameters are loaded first and the given ones applied over them.
                // Parameters are then replaced with the merged process set, so later steps see
                // both.
                m_process.loadParameters(LoadPasswords.produce(mode), true);
                m_process.getParameters().setParameters(parameters);
                parameters = m_process.getParameters();
            }
        }
        Defaults defaults = new Defaults();
        defaults.setParametersFromUser(parameters, true);

        // The weight is 1 unless a progress GUI is attached. It then equals the progress total, so
        // estimates scale to the whole run.
        int collectionWeight = 1;
        if (GuiApiProgress.isGuiProgressMode(guiApi))
        {
            GuiApiProgress progress = (GuiApiProgress) guiApi;
            collectionWeight = progress.getProgress().getTotal();
        }

        try
        {
            return handleParameters(guiApi, "cli", parameters, true, //$NON-NLS-1$
                defaults, false, collectionWeight);
        }
        catch (Exception t)
        {
            // notify parallel setups that this setup ended
            ParallelRequest pRequest = new ParallelRequest(guiApi,
                getParameters(), ParallelAction.SETUP_END);
            new ParallelNotifier().update(pRequest);
            throw new InfraException(t, "error in batch collection"); //$NON-NLS-1$
        }
    }

    /**
     * Helper method to handle parameters.
     * 
     * @param guiApi
     *            Gui connection.
     * @param actualRequestId
     *            Actual request ID to handle.
     * @param parameters
     *            A list of GUI parameters.
     * @param isLastCollection
     *            When this is the last collection done in this path. When true,
     *            a collection summary will be sent back.
     * @param defaults
     *            Defaults for collection, contains values entered by the user
     *            on this and previous requests.
     * @param resetScopeSnashot
     *            Reprocess scope or not.
     * @param collectionWeight
     *            Collection weight, used for estimation calculation.
     * @return Request for next parameters to be collected from the user.
     * @throws PssInternalException
     */
    private Element handleParameters(GuiApi guiApi, String actualRequestId,
        SetupParameters parameters, boolean isLastCollection,
        Defaults defaults, boolean resetScopeSnashot, int collectionWeight)
        throws PssInternalException
    {
        // The process gets the GUI connection before scanning, so entries can report progress and
        // query the GUI.
        m_process.setGuiApi(guiApi);
        m_process.progressUseSession();

        Element result = null;
        try
        {
            result = handleRequestWorker(actualRequestId, parameters,
                isLastCollection, defaults, resetScopeSnashot,
                collectionWeight);
        }
        catch (Exception t)
        {
            SetupLogger.trace(t, "error in parameters collection"); //$NON-NLS-1$
            throw new InfraException(t, "error in parameters collection"); //$NON-NLS-1$
        }
        SetupLogger.trace("prepare request done"); //$NON-NLS-1$
        return result;
    }

    /**
     * Worker method to handle parameters.
     * 
     * @param actualRequestId
     *            Actual request ID to handle.
     * @param parameters
     *            A list of GUI parameters.
     * @param isLastCollection
     *            When this is the last collection done in this path. When true,
     *            a collection summary will be sent back.
     * @param defaults
     *            Defaults for collection, contains values entered by the user
     *            on this and previous requests.
     * @param resetScopeSnashot
     *            Reprocess scope or not.
     * @param collectionWeight
     *            Collection weight, used for estimation calculation.
     * @return Request for next parameters to be collected from the user.
     * @throws PssInternalException
     */
    private Element handleRequestWorker(String actualRequestId,
        SetupParameters parameters, boolean isLastCollection,
        Defaults defaults, boolean resetScopeSnashot, int collectionWeight)
        throws PssInternalException
    {
        // The order matters. The incoming values are merged first, then the mode is reverted, then
        // overrides are loaded on top of the merged set.
        m_process.getParameters().update(parameters);
        SetupProcessIndepthFocal.revertMode(m_process);
        defaults.loadOverrides(m_process);
        String requestLog = "prepare request (" + actualRequestId //$NON-NLS-1$
            + ") for (" + m_process + ") starting, parameters are:\n" //$NON-NLS-1$ //$NON-NLS-2$
            + m_process.getParameters();
        SetupLogger.traceMajor(requestLog);
        // A scope reset treats all current process parameters as user input. Entries are then
        // re-evaluated against them.
        if (resetScopeSnashot == true)
        {
            defaults.setParametersFromUser(m_process.getParameters(), true);
        }

        // Entries are built once per collection. Process-specific entries are appended after the
        // registered product entries.
        if (m_entries == null)
        {
            m_entries = RegisteredProducts.getInstance().getSetupHandlers().getCollectionEntries(
                m_process);
            CollectionEntries processEntries = m_process.getCollectionEntries();
            if (processEntries != null)
            {
                m_entries.addEntries(processEntries);
            }
        }
        // Rebound on every request, so entries refer to this collection, including after a deep
        // clone.
        m_entries.setParametersCollection(this);
        Element result = m_entries.scan(actualRequestId, isLastCollection,
            defaults, resetScopeSnashot, collectionWeight);
        SetupLogger.getLogger().fine(
            "prepare request (" + actualRequestId + ") for (" //$NON-NLS-1$ //$NON-NLS-2$
                + m_process + ") done, parameters are:\n" //$NON-NLS-1$
                + m_process.getParameters());
        return result;
    }

    public RequiredFields getCurrentRequiredFields()
    {
        return m_currentRequiredFields;
    }

    /**
     * @return The list of parameters collected so far.
     */
    public SetupParameters getParameters()
    {
        return m_process.getParameters();
    }

    /**
     * @return Setup process of this collection.
     */
    public SetupProcess getSetupProcess()
    {
        return m_process;
    }

    /**
     * Creates a deep clone of this object. The entries of the clone are cloned,
     * and this object gets a clone of its process.
     * 
     * @return Clone of this {@link ParametersCollection} instance.
     * @throws PssInternalException
     */
    public ParametersCollection deepClone() throws PssInternalException
    {
        ParametersCollection clone = null;
        try
        {
            clone = (ParametersCollection) clone();
        }
        catch (Exception e)
        {
            throw new InfraException(e, "failed to clone"); //$NON-NLS-1$
        }
        clone.m_entries = m_entries.deepClone();
        m_process = m_process.deepClone();
        return clone;
    }

    /**
     * Initializes the given process with the parameters of the current process,
     * and uses it from now on.
     * 
     * @param process
     *            A process from snapshot.
     * @param guiApi
     *            Gui Api to update.
     * @throws PssInternalException
     */
    public void updateSetupProcess(SetupProcess process, GuiApiProgress guiApi)
        throws PssInternalException
    {
        // The new process starts from this collection's current parameters. Switching processes
        // loses no values.
        process.init(m_process.getParameters(), guiApi);
        m_process = process;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(m_process.getIds());
        builder.append("\n"); //$NON-NLS-1$
        builder.append(m_process.getParameters().toString());
        builder.append("\n"); //$NON-NLS-1$
        return builder.toString();
    }
}
