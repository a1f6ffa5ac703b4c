/*
 * Detects the is-cluster parameter, but only when the subclass reports cluster support. Without
 * support the entry is disabled and its value is fixed at "false". With support it supplies no
 * fixed value (null), and its enabled state comes from the base detector.
 */
package com.sydalia.infra.cluster.core.install.entries;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public abstract class EntryIsCluster extends CollectionEntryDetectOneField {

	protected abstract boolean isClusterSuppported() throws PssInternalException;

	public EntryIsCluster(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.HIGH;
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "is-cluster";
	}

	@Override
	protected String getValue() throws PssInternalException {
		if (!isClusterSuppported()) {
			return Boolean.toString(false);
		}
		return null;
	}

	@Override
	protected boolean isEnabled() throws PssInternalException {
		// Both getValue and isEnabled consult isClusterSuppported, so they agree on the
		// unsupported case.
		if (!isClusterSuppported()) {
			return false;
		}
		return super.isEnabled();
	}

}
