package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.infra.dialogs.utils.DialogsUtils;

/**
 * Base for one rule of a dialog entity (a grouping or SLA rule, a location's IP range).
 */
public abstract class DialogEntityRule
{
	/**
	 * The rule type stored with a rule: 1 for a plain value, 2 when the value holds one of the
	 * wildcard characters, as the dialogs store it.
	 */
	protected int isRegExp(String rule)
	{
		return DialogsUtils.isRegExp(rule);
	}
}
