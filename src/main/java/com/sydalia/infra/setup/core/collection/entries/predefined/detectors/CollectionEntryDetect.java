package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.renamemove.core.focal.FocalAdminMode;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.RequiredFields;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntry;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;

import org.jdom.Element;

/**
 * collection entry with detection - detection runs in install mode or when edit changes are allowed
 * ** customize the getDetectedSection method to run the detection and return the results
 */
abstract public class CollectionEntryDetect extends CollectionEntry {
    /**
     * Get the detected section
     * @return the detected section
     * @throws PssInternalException internal problem
     */
    abstract protected Element getDetectedSection() throws PssInternalException;

    /**
     * Get the parameter name which this entry detects its values, if any
     * @return the parameter name
     * @throws PssInternalException failed to detect
     */
    abstract protected String getRequiredField() throws PssInternalException;

    /**
     * Get the detector-to-selected connections definitions
     * @return the connection definitions
     * @throws PssInternalException internal problem
     */
    abstract protected DetectorParametersConnections getConnections() throws PssInternalException;

    public CollectionEntryDetect(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    // ***

    /* (non-Javadoc)
     * @return true in case of running also if specific parameter exists
     */
    protected boolean runIfScopeExists() throws PssInternalException {
        return false;
    }

    @Override
    protected boolean runInMode(SetupMode setupMode) throws PssInternalException {
        return true;
    }


    /**
     * Handle defaults section
     * @throws PssInternalException exception with script
     */
    protected void handleDefaults() throws PssInternalException {
    }

    /**
     * Does the entry wish to clean detection result from defaults values
     * @return true in case of cleaning detected result by defaults
     * @throws PssInternalException internal problem
     */
    protected boolean isCleanDetectedByDefaultsRequired() throws PssInternalException {
        return false;
    }

    /**
     * Should detection run and changes be allowed when not in install mode
     * @return  true in case detection change should be applied
     */
    protected boolean isAllowEditChange() throws PssInternalException {
        return false;
    }

    /**
     * An entry with no required field is always treated as requested.
     */
    protected boolean isResponseRequired(RequiredFields requiredFields) throws PssInternalException {
        String entryReturnedField = getRequiredField();
        if (entryReturnedField == null) {
            return true;
        }
        return requiredFields.isFieldRequired(entryReturnedField);
    }

    /**
     * Get the selected section
     * 1. Apply defaults
     * 2. clean defaults from results (if set so)
     * @param detected detected section
     * @return the complete section
     * @throws PssInternalException failed during production
     */
    protected Element getSelectedSection(Element detected) throws PssInternalException {
        return getSelectedSection( getConnections(), getDefaults().getParameters(), detected, isCleanDetectedByDefaultsRequired());
    }

    /**
     * Helper method to parse rowset by connections.
     *
     * @param connections connections
     * @param defaults defaults
     * @param detected the detected according to connections.
     * @param isCleanDetectedRequired should remove defaults from detected section.
     * @return response structure or null if cannot be parsed
     * @throws PssInternalException internal problem
     */
    public static Element getSelectedSection(DetectorParametersConnections connections, Parameters defaults, Element detected, boolean isCleanDetectedRequired) throws PssInternalException {

        Element rowset = new Element("rowset");
        // Returns null when the connections cannot map the defaults into a rowset; invoke then
        // passes a null selected section on.
        if (connections.updateRowsetByParameters(rowset, defaults) == false) {
            return null;
        }
        // else
        Element selected = new Element("selected");
        selected.addContent(rowset);

        // remove defaults from detected if required
        cleanDetected(selected, detected, isCleanDetectedRequired);

        // done
        return selected;
    }

    /**
     * Remove all fields that exists in selected from detected
     * @param selected the selected section
     * @param detected the detected section
     * @param isCleanDetectedRequired should process be executed
     * @throws PssInternalException internal problem
     */
    private static void cleanDetected(Element selected, Element detected, boolean isCleanDetectedRequired) throws PssInternalException {

        // Changes detected in place: every selected row is deleted from the detected rowset, so
        // the detected section keeps only values not already chosen.
        if (isCleanDetectedRequired == false) {
            return;
        }

        // no rowset or no detected
        if (isEmpty(selected) || isEmpty(detected)) {
            return;
        }

        // for each field in selected delete it from detected
        Iterator<?> selectedRow = selected.getChild("rowset").getChildren().iterator();
        // Both sections have a rowset here, because isEmpty returned false for each.
        Element detectedRowset = detected.getChild("rowset");
        while (selectedRow.hasNext()) {
            Element row = (Element)selectedRow.next();

            XmlUtility.deleteFromRowset(detectedRowset, row);
        }
    }

    /**
     *
     * @param response the element
     * @return true in case of null or 'rowset'  is missing , or 'rowset' has no 'row' children
     */
    private static boolean isEmpty(Element response) {
        if (response == null) {
            return true;
        }
        if (response.getChild("rowset") == null) {
            return true;
        }
        // Only the first "row" child is looked up; a single row is enough to count as non-empty.
        if (response.getChild("rowset").getChild("row") == null) {
            return true;
        }
        return false;
    }

    @Override
    public Element invoke() throws PssInternalException {
        // handle defaults
        handleDefaults();

        // get detected results
        Element detected = null;
        // Detection runs only in install mode or when edit changes are allowed. Otherwise detected
        // stays null and the empty flag keeps its previous value.
        if (getSetupProcess().getMode() instanceof SetupModeInstall || isAllowEditChange()) {
            detected = getDetectedSection();
            m_isDetectionResultEmpty = isEmpty(detected);
        }

        // create selected
        Element selected = getSelectedSection(detected);

        // should be enabled
        boolean enabled = isEnabled();

        // make sure a change is allowed when not enabled
        checkEditAllowChange(enabled);


        // if there is selected and no detected and not enabled -> create detected according to selected
        if (selected != null && detected == null && enabled == false) {
            // A disabled entry with nothing detected copies its selected values as the detected
            // section. The clone keeps the selected section intact for the response.
            detected = (Element)selected.clone();
            detected.setName("detected");
        }

        // The response element is named after the required field and receives both sections.
        return UiResponseFormatter.getCombinedResponse(getRequiredField(), selected, detected, enabled);
    }

    /**
     * Throws in edit mode when the entry is not enabled and its parameter was changed,
     *  unless parameter changes are ignored or the focal admin mode is move
     *
     * @param enabled is we are enabled
     * @throws PssInternalException in case of blocked for edit
     */
    private void checkEditAllowChange(boolean enabled) throws PssInternalException {
        // Only a disabled entry in edit mode whose parameter changed can be blocked; each early
        // return below is an exemption.
        if (enabled) {
            return;
        }
        if (getSetupProcess().getMode() instanceof SetupModeEdit == false) {
            return;
        }

        // should check if we allow edit change
        String parameterName = getRequiredField();
        if (getSetupProcess().isParameterBeforeEditChanged(parameterName, false) == false) {
            return;
        }
        // if ignore blocked - return
        if (ServerOperationMode.produce(getParameters()).isIgnoreParametersChange()) {
            return;
        }
        // if allow to change as admin focal - return
        String adminMode = getParameters().getParameterValueWithDefault("focal-admin-mode",FocalAdminMode.NONE);
        // Focal admin mode falls back to NONE when unset, so only an explicit MOVE exempts the
        // change.
        if (FocalAdminMode.MOVE.equals(adminMode)) {
            return;
        }

        // throw exception
        InfraException e = new InfraException(null,"blocked for change");
        // Error 17655 names the blocked parameter.
        e.setErrorNumber(17655);
        e.setParameter("name",parameterName);
        throw e;
    }

    /**
     * Was detection result empty
     */
    private boolean m_isDetectionResultEmpty = false;

    /**
     * @return true in case the last detection results were empty
     */
    protected boolean isDetectionResultEmpty() {
        return m_isDetectionResultEmpty;
    }


    /**
     * Standard edit-enabling logic
     * @return true in case this entry is allowed to change parameters
     * @throws PssInternalException failed parsing requestor information
     */
    protected boolean isEnabled() throws PssInternalException {
        // when in install - enable
        if (getSetupProcess().getMode() instanceof SetupModeInstall) {
            return true;
        }

        // when allow edit-changes enabled
        if (isAllowEditChange()) {
            return true;
        }

        // else
        return false;
    }

    @Override
    protected boolean needToRun(String requestId, boolean isSummary, boolean forceMandatory, boolean forceDetect) throws PssInternalException {
        // The base decision is computed up front but is used only on the summary path.
        boolean simpleNeedToRun = super.needToRun(requestId, isSummary, forceMandatory, forceDetect);
        boolean isScopeExists = isScopeExist(false);

        // request id
        if (isSummary == false) {
            // if already invoked in this request
            if (isInvokedInThisRequest(this)) {
                // On the non-summary path an entry runs at most once per request. This check comes
                // before every other rule, including the per-request-id rule.
                SetupLogger.getLogger().fine("not invoked - already invoked in this request " + this);
                return false;
            }

            // per request id
            if (isPerRequestId(requestId)) {
                return true;
            }

            // if scope exists
            if (isScopeExists && runIfScopeExists()) {
                return true;
            }

            // check if response to current request expected from this
            if (isResponseRequired(getParametersCollection().getCurrentRequiredFields()) == false) {
                SetupLogger.getLogger().fine("not invoked - gui did not asked " + this);
                return false;
            }

            // Forced detection skips the scope and dependency checks; isScopeExist(true) runs only
            // to validate the scope, and its result is ignored.
            if (forceDetect) {
                // in case of forced detect - validate the scope
                isScopeExist(true);
            } else {
                // run if scope exists
                if (isScopeExists == false) {
                    return false;
                }

                // run if dependencies done
                if (isDependenciesDone() == false) {
                    return false;
                }
            }

            // need to run
            return true;
        }

        // is summary - depend only on mandatory flag (and parameter existence)
        if (isScopeExist(forceMandatory)) {
            // In summary, when the scope exists, an entry that is not mandatory is skipped;
            // otherwise the base decision stands.
            if (isMandatory() == false) {
                return false;
            }
        }
        return simpleNeedToRun;
    }

}
