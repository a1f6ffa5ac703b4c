package com.sydalia.infra.roles.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The roles cache sync to proxies runs once at a time per key; a worker that finds it busy skips.
 */
public class RolesSyncActionTest
{
	@Test
	public void secondWorkerSkipsUntilTheFirstFinishes()
	{
		RolesSyncAction action = new RolesSyncAction();
		assertTrue(action.startWork());
		assertFalse(action.startWork());
		action.finishWork();
		assertTrue(action.startWork());
	}
}
