/*
 * Decides whether the user must be sent to the advanced screen to set the Client Collector
 * settings, and supplies the text shown in that case. The check is scoped to web-type and
 * detected-proxy-id, and reads the instrumentation parameters, treating each missing boolean as
 * false.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryForceAdvanced;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;

public class EntryWebForceAdvancedForClientCollector extends CollectionEntryForceAdvanced {

	public EntryWebForceAdvancedForClientCollector(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
		addScope("detected-proxy-id");
	}

	@Override
    protected String getForceAdvancedText() throws PssInternalException {
        return "Please enter the advanced screen to set the Client Collector settings.";
    }


    @Override
    protected boolean isForceAdvancedRequired() throws PssInternalException {

        // A client collector already installed on the proxy needs no settings, so the advanced
        // step is not forced.
        if (RegisteredProductWeb.TYPE_CLIENT_COLLECTOR.isInstalled(getSetupProcess().getProxy()))
        {
            return false;
        }
        SetupParameters parameters = getParameters();
        Boolean installInstrumentation =
                parameters.getParameterValueAsBooleanWithDefault("install-instrumentation", false);
        // Without instrumentation being installed the client collector settings do not matter.
        if (!installInstrumentation) {
            return false;
        }

        boolean clientCollectorEnabled = parameters.getParameterValueAsBooleanWithDefault("web-instrumentation-enabled", false);

        boolean requiresClientCollector = CollectorInstallConfiguration.getInstance().
                getWebServerType(parameters).requiresClientCollector();

        boolean useClientCollectorAsProxy = parameters.getParameterValueAsBooleanWithDefault("web-use-client-collector", false);

        // Advanced is forced only when the server type requires a client collector or the
        // collector is used as proxy, while web-instrumentation-enabled is still false. For
        // example, requires=true with enabled=false gives true, and enabled=true always gives
        // false.
        if ((!requiresClientCollector && !useClientCollectorAsProxy) || clientCollectorEnabled) {
            return false;
        }
        return true;
    }
}
