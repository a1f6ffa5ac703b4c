package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbGroupDefinitions;
import com.sydalia.infra.db.DbLocationDefinitions;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbSlaDefinitions;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;

import java.util.LinkedList;
import java.util.List;

/**
 * Brings the dialog settings (locations, grouping, SLA; one of them with -dialog) up to date on
 * every node: each definition gets the node ids it lacks (a definition of all nodes gets one on
 * every node, e.g. after a node was attached), the proxies are synced and each node's focal is
 * informed, as after an import.
 */
public class DriverSettingsUpdate extends DriverRunThroughMainLocally {
	private static final String LOCATIONS = "locations";
	private static final String GROUPING = "grouping";
	private static final String SLA = "sla";

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("dialog");
		super.addValidArguments();
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		String dialog = getArguments().getArgument("dialog", false);
		if (dialog != null && !dialog.equals(LOCATIONS) && !dialog.equals(GROUPING) && !dialog.equals(SLA)) {
			throw new InfraException(null, "dialog (" + dialog + ") argument value is invalid, specify one of: " + LOCATIONS + ", " + GROUPING + ", " + SLA);
		}

		LinkedList<String> informerModes = new LinkedList<String>();
		if (dialog == null || dialog.equals(LOCATIONS)) {
			updateTranslations(LOCATIONS, DbLocationDefinitions.loadAll().getList());
			informerModes.add("LOCATIONS_UPDATE");
		}
		if (dialog == null || dialog.equals(GROUPING)) {
			updateTranslations(GROUPING, DbGroupDefinitions.loadAll(false).getList());
			informerModes.add("GROUPING_UPDATE");
		}
		if (dialog == null || dialog.equals(SLA)) {
			updateTranslations(SLA, DbSlaDefinitions.loadAll().getList());
			informerModes.add("SLA_UPDATE");
		}

		SyncProxy.syncToAllProxies(false, true, true);

		for (DbProxy dbProxy : DbProxies.loadAll(true)) {
			for (String mode : informerModes) {
				informProxy(dbProxy.getId(), mode);
			}
		}
	}

	private void updateTranslations(String dialog, List<? extends DbDefinition> definitions) throws PssInternalException {
		for (DbDefinition definition : definitions) {
			definition.updateTranslations();
		}
		CliLogger.infoToScreen(definitions.size() + " " + dialog + " settings were updated");
	}

	private void informProxy(int proxyId, String mode) throws PssInternalException {
		InformerParameters parameters = new InformerParameters(
				RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
				InstallationCode.FOCAL.getCode(),
				null,
				proxyId,
				mode);

		// sent without waiting, a node that is down does not stop the others
		parameters.setSynchronized(false);
		parameters.setSuppressError(true);

		InformerRequestor requestor = new InformerRequestor();
		requestor.addRequest(parameters);
		requestor.send();
	}
}
