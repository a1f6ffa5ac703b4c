package com.sydalia.infra.applications.core.custom;

import static org.junit.Assert.assertEquals;

import com.sydalia.infra.applications.core.InterfaceLocation;

import java.util.LinkedList;

import org.junit.Test;

/**
 * Where a new tier lands on the application drawing: the first free cell of a 5x3 grid, searched
 * column by column, forward from the top-left or backward from the bottom-right.
 */
public class ApplicationDrawTest
{
	private static class Tier implements InterfaceLocation
	{
		int m_x;
		int m_y;

		Tier(int x, int y)
		{
			m_x = x;
			m_y = y;
		}

		public int getLocationX() { return m_x; }
		public int getLocationY() { return m_y; }
		public void setLocationX(int x) { m_x = x; }
		public void setLocationY(int y) { m_y = y; }
	}

	private static Tier place(boolean forward, Tier... existing) throws Exception
	{
		LinkedList<Tier> tiers = new LinkedList<Tier>();
		for (Tier tier : existing)
			tiers.add(tier);
		Tier tier = new Tier(-1, -1);
		ApplicationDraw.setApptierFreeLocation(tier, tiers, forward);
		return tier;
	}

	@Test
	public void cellsAreTriedDownTheColumnAndATierBlocksOnlyWhenCloseOnBothAxes() throws Exception
	{
		Tier tier = place(true);
		assertEquals(6, tier.getLocationX());
		assertEquals(0, tier.getLocationY());

		// 8 across and 20 down from (6,0) and 13 from (6,33): both taken; 46 from (6,66) is free.
		tier = place(true, new Tier(14, 20));
		assertEquals(6, tier.getLocationX());
		assertEquals(66, tier.getLocationY());

		// Exactly 10 across is not overlapping.
		tier = place(true, new Tier(16, 0));
		assertEquals(6, tier.getLocationX());
		assertEquals(0, tier.getLocationY());
	}

	@Test
	public void backwardStartsAtTheLastCellAndAFullGridFallsBackToTheOrigin() throws Exception
	{
		Tier tier = place(false);
		assertEquals(86, tier.getLocationX());
		assertEquals(66, tier.getLocationY());

		LinkedList<Tier> full = new LinkedList<Tier>();
		for (int x = 0; x < 5; x++)
			for (int y = 0; y < 3; y++)
				full.add(new Tier(6 + x * 20, y * 100 / 3));
		tier = place(false, full.toArray(new Tier[0]));
		assertEquals(0, tier.getLocationX());
		assertEquals(0, tier.getLocationY());
	}
}
