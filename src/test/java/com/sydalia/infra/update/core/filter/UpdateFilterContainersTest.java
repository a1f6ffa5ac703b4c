/*
 * Uses FixedFilter, a stub returning fixed server ids, to check the two filter containers.
 * UpdateFilterRoot intersects its children's server sets and UpdateFilterUnion unites them. Each
 * container's toXml names its element and holds one child per added filter. The second test
 * round-trips each listed UpdateCheckedMode and ServerStatus through getCode and produce,
 * requiring the identical constant back, as values read from the session XML must be.
 */
package com.sydalia.infra.update.core.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.update.core.applied.UpdateCheckedMode;
import com.sydalia.infra.update.core.server.ServerStatus;

import org.jdom.Element;
import org.junit.Test;

/**
 * The manifest's filter keeps the servers every child filter chooses, a union those any child
 * chooses; the modes and statuses written to the session XML are read back as the same constants.
 */
public class UpdateFilterContainersTest
{
	/** Chooses the servers with the given ids. */
	private static class FixedFilter extends UpdateFilter
	{
		/**
		 * Returned afresh on each call; the onlyMandatory flag is ignored.
		 */
		private int[] m_ids;

		FixedFilter(int... ids)
		{
			m_ids = ids;
		}

		@Override
		protected DbServers getServersFilter(boolean onlyMandatory)
		{
			DbServers servers = new DbServers();
			for (int id : m_ids)
				servers.add(new DbServer(id, false));
			return servers;
		}

		@Override
		public Element toXml()
		{
			// Gives the container's toXml a child to count.
			return new Element("fixed");
		}
	}

	@Test
	public void rootIntersectsAndUnionJoins() throws Exception
	{
		UpdateFilterRoot root = new UpdateFilterRoot();
		// A root with no children yields an empty set, not every server.
		assertTrue(root.getServersFilter(false).isEmpty());
		root.add(new FixedFilter(1, 2, 3));
		root.add(new FixedFilter(2, 3, 4));
		DbServers both = root.getServersFilter(false);
		// {1,2,3} intersected with {2,3,4} gives {2,3}, so two servers.
		assertEquals(2, both.size());
		assertTrue(both.contains(new DbServer(2, false)));
		assertTrue(both.contains(new DbServer(3, false)));

		UpdateFilterUnion union = new UpdateFilterUnion();
		union.add(new FixedFilter(1, 2));
		union.add(new FixedFilter(2, 4));
		// {1,2} united with {2,4} gives {1,2,4}: three, so server 2 must be counted once.
		assertEquals(3, union.getServersFilter(false).size());
		assertEquals("filter", root.toXml().getName());
		assertEquals(2, root.toXml().getChildren().size());
		assertEquals("union", union.toXml().getName());
	}

	@Test
	public void modesAndStatusesReadBack() throws Exception
	{
		for (UpdateCheckedMode mode : new UpdateCheckedMode[] {UpdateCheckedMode.EXPLICIT, UpdateCheckedMode.IMPLICIT, UpdateCheckedMode.NOT_APPLIED})
			assertTrue(mode == UpdateCheckedMode.produce(mode.getCode()));
		assertTrue(UpdateCheckedMode.IMPLICIT.isChecked());
		// IMPLICIT counts as checked while NOT_APPLIED does not.
		assertTrue(!UpdateCheckedMode.NOT_APPLIED.isChecked());

		for (ServerStatus status : new ServerStatus[] {ServerStatus.UP_TO_DATE_STAGING, ServerStatus.UP_TO_DATE_IMPLICIT,
				ServerStatus.UP_TO_DATE_EXPLICIT, ServerStatus.APPLY_REQUIRED, ServerStatus.APPLY_MADATORY,
				ServerStatus.BLOCKED_DUE_TO_PREREQUIREMENTS, ServerStatus.BLOCKED_DUE_TO_VERSION_UP_TO_DATE,
				ServerStatus.BLOCKED_DUE_TO_VERSION_NOT_UP_TO_DATE})
			assertTrue(status.getCode(), status == ServerStatus.produce(status.getCode()));
	}
}
