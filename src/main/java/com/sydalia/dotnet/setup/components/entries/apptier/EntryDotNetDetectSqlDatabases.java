/*
 * Detects the database names on one SQL instance chosen earlier in the app-tier flow, and exposes
 * them both as a UI detection response and as a complex 'dbnames' parameter. Detection runs only
 * when the chosen type is SQL; for other types getDetectedSection returns null and the entry is
 * not mandatory. The parameter is built as a side effect of getDetectedSection and kept in a
 * field, so getDetectedDbNames runs detection only if nothing has been cached yet.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.dotnet.setup.components.processes.SetupProcessAppTierDotNet;
import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetect;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.UiResponseFormatter;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class EntryDotNetDetectSqlDatabases extends CollectionEntryDetect {

	/**
	 * Set only by getDetectedSection, and only when the type is SQL. It stays null otherwise, in
	 * which case getDetectedDbNames returns null.
	 */
	private ComplexParameter m_parameter;

	public EntryDotNetDetectSqlDatabases(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);

		// The scopes include each parameter read during detection: the server, the instance, the
		// credentials and the type.
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("sql-instance");
		addScope("sql-user");
		addScope("sql-encrypted-password");
		addScope("type");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "dbnames";
	}

	@Override
	protected DetectorParametersConnections getConnections() throws PssInternalException {
		DetectorParametersConnections detectorParametersConnections = new DetectorParametersConnections();

		String server = getParameters().getParameterValue("collector-server-machine-name", true);
		String sqlInstanceName = getParameters().getParameterValue("sql-instance", true);

		// For example, server 'host1' and instance 'SQLA' give the filter
		// '/instances/DN/host1/SQLA'.
		detectorParametersConnections.setFilter("/instances/DN/" + server + "/" + sqlInstanceName);
		detectorParametersConnections.addImmediateConnection("dbnames");

		return detectorParametersConnections;
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		// Returns true only if the inherited rule says mandatory and the chosen type is SQL; if
		// either condition fails, it returns false.
		if (super.isMandatory()) {
			String type = getParameters().getParameterValue("type", true);
			if (DotNetInstanceType.SQL.equals(type)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * On the first call this runs detection through getDetectedSection. Later calls return the
	 * cached parameter until getDetectedSection runs again and replaces it.
	 */
	public ComplexParameter getDetectedDbNames() throws PssInternalException {
		if (m_parameter == null) {
			getDetectedSection();
		}
		return m_parameter;
	}

	@Override
	protected Element getDetectedSection() throws PssInternalException {
		Element result = null;
		String type = getParameters().getParameterValue("type", true);
		if (DotNetInstanceType.SQL.equals(type)) {
			SetupProcessAppTierDotNet process = (SetupProcessAppTierDotNet) getSetupProcess();
			// Two servers are involved: the collector server supplies the server name and receives
			// the script, while the home directory comes from the instance server.
			DbServer dbServer = process.getCollectorDbServer();
			ScriptInput scriptInput = new ScriptInput();
			scriptInput.setAutoInput(false);
			scriptInput.addLine("home-dir",
					((SetupProcessAppTierDotNet) getSetupProcess()).getInstanceDbServer().getInstallationFolder());
			scriptInput.addLine("server-name", dbServer.getName());
			String sqlInstanceName = getParameters().getParameterValue("sql-instance", true);
			scriptInput.addLine("sql-server-instance-name", sqlInstanceName);
			scriptInput.addLine("userid", getParameters().getParameterValue("sql-user", true));
			scriptInput.addLine("password",
					getParameters().getParameterValue("sql-encrypted-password", true));

			ScriptCollection scriptCollection = new ScriptCollection(getSetupProcess(),
					"dn-col-detect-sql2005-dbnames", scriptInput, dbServer);

			scriptCollection.setOldStdoutFormat(true, true);

			scriptCollection.invoke();

			// Wraps the script results under the per-instance path, using the same kind of
			// connections as the UI response.
			m_parameter = new ComplexParameter("dbnames", scriptCollection.getScriptResults(),
					"/instances/DN/" + dbServer.getName() + "/" + sqlInstanceName, null, getConnections());

			// When defaults exist, they are applied to the freshly built parameter before the
			// response is formatted.
			if (getDefaults() != null) {
				getDefaults().setDefaultValue(m_parameter);
			}

			// getConnections is called again here and builds a new connections object from the
			// same parameters.
			result = UiResponseFormatter.getDetectedResponse(scriptCollection, getConnections());
		}

		return result;

	}

	@Override
	protected boolean isCleanDetectedByDefaultsRequired() throws PssInternalException {
		return true;
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

}
