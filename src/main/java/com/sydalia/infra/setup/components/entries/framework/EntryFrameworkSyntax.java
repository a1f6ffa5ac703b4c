/*
 * Mandatory, syntax-priority validation of framework setup parameters: install flags, server
 * machine names, GUI ports and admin mode. isScopeExist first widens the required scope with a
 * server-name parameter for each install flag that is true, then defers to the base check. execute
 * runs five checks in a fixed order, and each throws at the first problem it finds.
 */
package com.sydalia.infra.setup.components.entries.framework;

import com.sydalia.infra.renamemove.core.focal.FocalAdminMode;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryFrameworkSyntax extends CollectionEntryNoResponse {

	public EntryFrameworkSyntax(SetupProcess process) throws PssInternalException {
		super(process);
		addScope("install-pw");
		addScope("install-alerts");
		addScope("install-insight");
		addScope("install-foresight");
		addScope("i3fp-server-machine-name");
		addScope("detected-proxy-id");
	}

	@Override
	protected boolean isScopeExist(boolean throwError) throws PssInternalException {
		// Flags are read non-required, so a missing flag gives null and adds no scope; only an
		// explicit true adds the matching machine name. For example, install-alerts=true adds
		// alerts-server-machine-name, while a missing install-pw adds nothing.
		Boolean installPw = getParameters().getParameterValueAsBoolean("install-pw", false);
		if (installPw != null && installPw) {
			addScope("pw-server-machine-name");
		}
		Boolean installAlerts = getParameters().getParameterValueAsBoolean("install-alerts", false);
		if (installAlerts != null && installAlerts) {
			addScope("alerts-server-machine-name");
		}
		Boolean installInsight = getParameters().getParameterValueAsBoolean("install-insight", false);
		if (installInsight != null && installInsight) {
			addScope("insight-server-machine-name");
		}
		Boolean installForesight = getParameters().getParameterValueAsBoolean("install-foresight", false);
		if (installForesight != null && installForesight) {
			addScope("foresight-server-machine-name");
		}
		// The base scope check runs only after the conditional names are added, so they count
		// toward the scope result.
		return super.isScopeExist(throwError);
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		return true;
	}

	@Override
	protected void execute() throws PssInternalException {
		// The install flags are validated as booleans first, so the later checks that read them as
		// required booleans see values already validated.
		checkInstallIndications();
		checkServers();
		checkGui();
		checkMode();
		checkPorts();
	}
	
	private void checkInstallIndications() throws PssInternalException {
		SetupParameters parameters = getParameters();
		parameters.validateBoolean("install-pw", true);
		parameters.validateBoolean("install-alerts", true);
		parameters.validateBoolean("install-insight", true);
		parameters.validateBoolean("install-foresight", true);
	}
	
	private void checkServers() throws PssInternalException {
		SetupParameters parameters = getParameters();
		// The i3fp server name is always required; the alerts, foresight and insight names are
		// required only when their flag is true.
		parameters.validateNotEmpty("i3fp-server-machine-name");
		if (parameters.getParameterValueAsBoolean("install-alerts", true)) {
			parameters.validateNotEmpty("alerts-server-machine-name");
		}
		if (parameters.getParameterValueAsBoolean("install-foresight", true)) {
			parameters.validateNotEmpty("foresight-server-machine-name");
		}
		if (parameters.getParameterValueAsBoolean("install-insight", true)) {
			parameters.validateNotEmpty("insight-server-machine-name");
		}
	}
	
	private void checkGui() throws PssInternalException {
		// Both GUI ports are optional, and checkPorts reads them back as possibly null.
		getParameters().validatePort("gui-port", false);
		getParameters().validatePort("gui-shutdown-port", false);
	}
	
	private void checkPorts() throws PssInternalException {
		// The GUI port, GUI shutdown port and installed focal DB server port must be pairwise
		// distinct, and an absent GUI port skips its comparisons. Example: gui-port 8080 with a DB
		// port of 8080 fails with the first message. A missing gui-port, shutdown port 8005 and DB
		// port 1433 passes.
		Integer guiPort = getParameters().getParameterValueAsInteger("gui-port", false);
		Integer guiShudownPort = getParameters().getParameterValueAsInteger("gui-shutdown-port", false);
		// This line needs an installed focal DB server on the process proxy to read its port.
		int i3fpPort = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(getSetupProcess().getProxy()).getPort();
		if (guiPort != null && guiPort.intValue() == i3fpPort) throw new InfraException(null, "i3 FocalPoint server port and GUI port must be different");
		if (guiShudownPort != null && guiShudownPort.intValue() == i3fpPort) throw new InfraException(null, "i3 FocalPoint server port and GUI shutdown port must be different");
		if (guiShudownPort != null && guiPort != null && guiShudownPort.intValue() == guiPort.intValue()) throw new InfraException(null, "GUI port and GUI shutdown port must be different");
	}
	
	private void checkMode() throws PssInternalException {
		SetupParameters parameters = getParameters();
		// A missing mode defaults to NONE; MOVE skips the flag check entirely.
		String mode = parameters.getParameterValueWithDefault("focal-admin-mode", FocalAdminMode.NONE);
		if (FocalAdminMode.MOVE.equals(mode)) {
			return;
		}

		boolean pw = parameters.getParameterValueAsBoolean("install-pw", true);
		boolean insight = parameters.getParameterValueAsBoolean("install-insight", true);
		boolean alerts = parameters.getParameterValueAsBoolean("install-alerts", true);
		boolean foresight = parameters.getParameterValueAsBoolean("install-foresight", true);
		// All four flags false passes; otherwise every flag must be true. For example, pw true
		// with insight false fails with "parameter install-insight value must be true", because
		// the checks run in the order pw, insight, foresight, alerts.
		if (!pw && !insight && !alerts && !foresight) return;
		checkModeError("install-pw");
		checkModeError("install-insight");
		checkModeError("install-foresight");
		checkModeError("install-alerts");
	}
	
	private void checkModeError(String paramName) throws PssInternalException {
		SetupParameters parameters = getParameters();
		if (parameters.getParameterValueAsBoolean(paramName, true)) return;
		throw new InfraException(null, "parameter " + paramName + " value must be true");
	}
}
