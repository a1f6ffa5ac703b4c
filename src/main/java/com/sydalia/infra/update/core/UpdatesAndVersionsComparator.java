package com.sydalia.infra.update.core;

import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;

import java.util.Comparator;

/**
 * Orders upgrades and base versions of the updates combo by version, oldest first.
 */
public class UpdatesAndVersionsComparator implements Comparator<InterfaceObjectWithParameters> {
	@Override
	public int compare(InterfaceObjectWithParameters first, InterfaceObjectWithParameters second) {
		return UpdatesCombo.getVersion(first).compareTo(UpdatesCombo.getVersion(second));
	}
}
