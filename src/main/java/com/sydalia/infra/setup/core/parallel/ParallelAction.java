package com.sydalia.infra.setup.core.parallel;

/**
 * What a parallel-setup notification reports: a collection started, a setup ended, action items
 * changed, or a GUI session ended.
 */
public enum ParallelAction {
	COLLECTION,
	SETUP_END,
	ACTION_ITEMS,
	SESSION_END
}
