/*
 * Holds the default parameter values for one setup interview and records which parameter names the
 * user changed. Names in the changed set block later non-forced setDefaultValue calls, so
 * recomputed defaults cannot overwrite a user choice. A second set marks the user changes that the
 * summary lists. Values applied with setAsChanged, such as the registry overrides loaded by
 * loadOverrides, enter only the first set. deepClone copies all of this, so DefaultsHistory can
 * edit a copy for a popup and then keep it or drop it.
 */
package com.sydalia.infra.setup.core.collection.defaults;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;

import java.util.HashSet;

import org.jdom.Element;

public class Defaults {
	/**
	 * Set once overrides have been considered for a known setup mode, so that loadOverrides acts
	 * at most once per instance.
	 */
	private boolean m_overridesLoaded = false;
	private SetupParameters m_parameters = new SetupParameters();
	/**
	 * Names the user set; checked by setDefaultValue and setParametersFromUser.
	 */
	private HashSet<String> m_userExplicitChanged = new HashSet<>();
	/**
	 * Names whose user value differed from an earlier value, or that were marked through
	 * setExplicitChanged; read by isChangedForSummary.
	 */
	private HashSet<String> m_userExplicitChangedForSummary = new HashSet<>();

	public void loadOverrides(SetupProcess process) throws PssInternalException {
		if ( this.m_overridesLoaded ) {
			return;
		}

		String mode = process.getParameters().getParameterValue("setup-mode", false);
		// Without a setup mode the flag stays false, so a later call can still load the overrides.
		if ( mode == null ) {
			return;
		}
		this.m_overridesLoaded = true;

		// only handle install case
		if ( !(new FactorySetupMode().produce(mode) instanceof SetupModeInstall) ) {
			return;
		}

		// now check if we have any registry settings for this process
		Element overrrides = SetupRegistrySettings.getInstance().getSubTree("settings/defaults/" + process.getName());
		// No subtree under settings/defaults/ plus the process name means there are no overrides.
		if ( overrrides == null ) {
			return;
		}

		// Overrides count as user changes, so later defaults cannot replace them, but they do not
		// enter the summary set.
		setParametersFromUser(new SetupParameters(overrrides), true);
	}

	public Defaults deepClone() throws PssInternalException {
		Defaults state = new Defaults();
		state.m_parameters = (SetupParameters) m_parameters.deepClone();

		// The two name sets are new sets, so names added to the clone do not reach this instance.
		state.m_userExplicitChanged = new HashSet<String>();
		state.m_userExplicitChanged.addAll(m_userExplicitChanged);

		state.m_userExplicitChangedForSummary = new HashSet<String>();
		state.m_userExplicitChangedForSummary.addAll(m_userExplicitChangedForSummary);

		state.m_overridesLoaded = m_overridesLoaded;
		return state;
	}

	public Parameter getParameter(String parameterName) throws PssInternalException {
		return m_parameters.getParameter(parameterName, false);
	}

	public Parameters getParameters() throws PssInternalException {
		return m_parameters;
	}

	public String getParameterValue(String parameterName) throws PssInternalException {
		Parameter parameter = getParameter(parameterName);
		// An unknown name gives null rather than an exception.
		if ( parameter == null ) {
			return null;
		}

		return parameter.getValue();
	}

	public Integer getParameterValueAsInteger(String parameterName) throws PssInternalException {
		String value = getParameterValue(parameterName);
		if ( value == null ) {
			return null;
		}

		// parseInt throws NumberFormatException for a stored value that is not a decimal integer.
		return Integer.parseInt(value);
	}

	public Boolean getParameterValueAsBoolean(String parameterName) throws PssInternalException {
		String value = getParameterValue(parameterName);
		if ( value == null ) {
			return null;
		}

		// parseBoolean gives true only for "true" in any letter case; any other stored text gives
		// false, and only a missing parameter gives null.
		return Boolean.parseBoolean(value);
	}

	public void removeDefaultValue(String parameterName) throws PssInternalException {
		m_parameters.removeParameter(parameterName);
	}

	public void setDefaultValue(String parameterName, boolean value) throws PssInternalException {
		setDefaultValue(new Parameter(parameterName, value));
	}

	public void setDefaultValue(String parameterName, Code value) throws PssInternalException {
		setDefaultValue(new Parameter(parameterName, value));
	}

	public void setDefaultValue(String parameterName, int value) throws PssInternalException {
		setDefaultValue(new Parameter(parameterName, value));
	}

	public void setDefaultValue(String parameterName, String value) throws PssInternalException {
		setDefaultValue(parameterName, value, false);
	}

	public void setDefaultValue(String parameterName, Code value, boolean force) throws PssInternalException {
		setDefaultValue(new Parameter(parameterName, value), force);
	}

	public void setDefaultValue(String parameterName, String value, boolean force) throws PssInternalException {
		setDefaultValue(new Parameter(parameterName, value), force);
	}

	public void setDefaultValue(String parameterName, Integer value, boolean force) throws PssInternalException {
		setDefaultValue(new Parameter(parameterName, value.intValue()), force);
	}

	public void setDefaultValue(String parameterName, boolean value, boolean force) throws PssInternalException {
		setDefaultValue(new Parameter(parameterName, value), force);
	}

	public void setDefaultValue(Parameter parameter) throws PssInternalException {
		setDefaultValue(parameter, false);
	}

	public void setDefaultValue(Parameter parameter, boolean force) throws PssInternalException {
		// A name the user changed keeps its value unless force is true; the blocked attempt is
		// logged at finer level.
		if ( !force && m_userExplicitChanged.contains(parameter.getName()) ) {
			SetupLogger.getLogger().finer("default parameter set blocked: " + parameter);
			return;
		}

		SetupLogger.getLogger().finer("setting default parameter: " + parameter);
		m_parameters.setParameter(parameter);
	}

	public void setParametersFromUser(SetupParameters parameters, boolean setAsChanged) throws PssInternalException {
		setParametersFromUser(parameters, setAsChanged, false);
	}

	public void setParametersFromUser(SetupParameters parameters, boolean setAsChanged, boolean changeOnSimulation) throws PssInternalException {
		SetupLogger.getLogger().fine("set parameters from user:\n" + parameters);

		for ( Parameter parameter : parameters.getParameters().values() ) {
			// With setAsChanged, a name that is already changed is skipped unless
			// changeOnSimulation is true, so an earlier user or override value is not replaced.
			if ( setAsChanged && isChanged(parameter.getName()) && !changeOnSimulation ) {
				SetupLogger.getLogger().fine("not resetting since parameter is already changed: " + parameter);
				continue;
			}
			
			String currentValue = m_parameters.getParameterValue(parameter.getName(), false);
			// Without setAsChanged, a parameter counts as changed only when an earlier value
			// exists and differs. With current 5 and new 7 it enters both sets; with new 5, or
			// with no earlier value, it enters neither. The value is stored in every case.
			if ( setAsChanged || (currentValue != null && !parameter.getValue().equals(currentValue)) ) {
				SetupLogger.getLogger().fine("parameter changed by user: " + parameter);
				m_userExplicitChanged.add(parameter.getName());
				if ( !setAsChanged ) {
					m_userExplicitChangedForSummary.add(parameter.getName());
				}
			}

			m_parameters.setParameter(parameter);
		}
	}

	public void applyDefaultsToParameters(SetupParameters parameters) throws PssInternalException {
		SetupLogger.getLogger().fine("applying defaults to parameters:\n" + m_parameters);

		// Every stored default is set on the given parameters, including values that came from the
		// user.
		for ( Parameter parameter : m_parameters.getParameters().values() ) {
			parameters.setParameter(parameter);
		}
	}

	// is this present in the defaults list as a user set parameter?
	public boolean isChanged(String parameterName) throws PssInternalException {
		return m_userExplicitChanged.contains(parameterName);
	}

	// is this present in the defaults list as a user set parameter but without system set?
	public boolean isChangedForSummary(String parameterName) throws PssInternalException {
		return m_userExplicitChangedForSummary.contains(parameterName);
	}

	public void setExplicitChanged(String parameterName) {
		// Marks the name in both sets without touching its value, so it blocks later defaults and
		// appears in the summary.
		m_userExplicitChanged.add(parameterName);
		m_userExplicitChangedForSummary.add(parameterName);
	}

	@Override
	public String toString() {
		// Only the first changed set is printed; the summary set is left out.
		return "default parameters id(" + super.toString() + "):\n" + m_parameters.toString() + "\nchanged parameters: " + m_userExplicitChanged;
	}
}
