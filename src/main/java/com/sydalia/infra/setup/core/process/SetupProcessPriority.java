package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.setup.core.types.Priority;

/**
 * Order of setup processes run together: the framework first, then servers, focals and app tiers.
 * Uninstall runs them the other way round through reverse().
 */
public class SetupProcessPriority extends Priority {
	public static final SetupProcessPriority FRAMEWORK = new SetupProcessPriority(10f);
	public static final SetupProcessPriority SERVER = new SetupProcessPriority(20f);
	public static final SetupProcessPriority FOCAL = new SetupProcessPriority(30f);
	public static final SetupProcessPriority APPTIER = new SetupProcessPriority(40f);
	public static final SetupProcessPriority LAST = new SetupProcessPriority(1000f);

	private SetupProcessPriority(float priority) {
		super(priority);
	}

	public SetupProcessPriority reverse() {
		return new SetupProcessPriority(-getPriority());
	}
}
