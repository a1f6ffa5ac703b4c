package com.sydalia.infra.actionitem.core;

import com.sydalia.shared.util.collection.Code;

/**
 * How an item entered a list: by itself (BASIC) or pulled in as a dependency of another item
 * (DEPENDENCY). The ADDED_BY_DEPENDENCY field joins the codes so that a lexical sort puts items
 * added by a dependency first.
 */
public class ActionItemDependency extends Code {

	public static final ActionItemDependency DEPENDENCY = new ActionItemDependency("DEPENDENCY");
	public static final ActionItemDependency BASIC = new ActionItemDependency("BASIC");

	private ActionItemDependency(String s_code) {
		super(s_code);
	}

	@Override protected String getResourceTextPrefix() { return "IN_ACTION_ITEM_DEPENDENCY_"; }
}
