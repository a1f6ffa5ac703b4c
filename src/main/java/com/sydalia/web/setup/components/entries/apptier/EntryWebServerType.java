/*
 * Offers the web server types from the collector install configuration as a detect list for
 * web-type, filtered by the is-cluster flag.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.IgnroeCaseComparator;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EntryWebServerType extends CollectionEntryDetectList {

	public EntryWebServerType(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("is-cluster");	
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-type";
	}
	
	@Override
	protected List<String> getList() throws PssInternalException {
		return getWebServersTypes();
	}
	
	/**
	 * Public so that EntryWebServerTypeValidate can check web-type against the same list. When
	 * is-cluster is true, types without cluster support are dropped; otherwise every configured
	 * type is kept. Names are sorted ignoring case, so the order does not depend on the
	 * configuration order.
	 */
	public List<String> getWebServersTypes() throws PssInternalException {
		boolean isCluster = getParameters().getParameterValueAsBoolean("is-cluster", true);
		
		List<String> res = new LinkedList<String>();
		for (WebServerType configWebServerType : CollectorInstallConfiguration.getInstance().getWebServerTypes()) {
			if (isCluster && !configWebServerType.isClusterSupport()) {
				continue;
			}
			res.add(configWebServerType.getName());
		}
		
		Collections.sort(res, new IgnroeCaseComparator());
		
		return res;
	} 
	
}
