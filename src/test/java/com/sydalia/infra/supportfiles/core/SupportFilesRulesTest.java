package com.sydalia.infra.supportfiles.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Collections;

import org.jdom.Element;
import org.junit.Test;

/**
 * Rules the support collection rests on: its mode codes, the filter settings it reads, and a
 * server that failed its first stage early being left out of the cross-server pass.
 */
public class SupportFilesRulesTest
{
	@Test
	public void modesAreProducedFromTheirCodes() throws Exception
	{
		assertSame(Mode.FULL, Mode.produce("full"));
		assertSame(Mode.EXPRESS, Mode.produce("express"));
	}

	@Test(expected = PssInternalException.class)
	public void unknownModeIsRefused() throws Exception
	{
		Mode.produce("quick");
	}

	@Test
	public void byDateFilterWithoutFilesetsTakesEveryFile() throws Exception
	{
		Element settings = new Element(DataFilter.BY_DATE);
		Element param = new Element("param");
		param.addContent(new Element("name").setText("max_hours"));
		param.addContent(new Element("value").setText("24"));
		settings.addContent(param);

		DataFilter filter = DataFilter.getFilter(settings, null);

		assertTrue(filter instanceof DataFilterByDate);
		assertTrue(filter.isValidFile("infra.log", null));
	}

	@Test(expected = PssInternalException.class)
	public void unknownFilterKindIsRefused() throws Exception
	{
		DataFilter.getFilter(new Element("by_size"), null);
	}

	@Test
	public void aServerWhoseFirstStageFailedEarlyIsLeftOutOfCrossServerHandling() throws Exception
	{
		// server 9 is in no database, so reading its name fails before its Server is built
		ServerHandler failed = new ServerHandler(new DbServer(9, false), "support/rules", Mode.FULL, null, null);
		failed.setFirstStage(true);
		failed.makeSupport();
		assertNotNull(failed.getError());

		failed.handleCrossServers(Collections.singleton(failed));
		failed.addCrossServerData(new Data());
	}
}
