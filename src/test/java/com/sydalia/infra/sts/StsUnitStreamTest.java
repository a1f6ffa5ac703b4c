/*
 * Exercises the STS stream classes on input built in memory. StsUnitStream is written with headers
 * and rows and read back in small chunks, and its row limit is checked. UniqueIdCompare sorts
 * UnitForSend ids in both directions. SeperatedFieldsInputStream and StsUnit.produce are fed
 * streams cut short.
 */
package com.sydalia.infra.sts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sydalia.infra.sts.core.SeperatedFieldsInputStream;
import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.infra.sts.core.StsUnitStream;
import com.sydalia.infra.sts.core.collector.UniqueIdCompare;
import com.sydalia.infra.sts.core.collector.UnitForSend;
import com.sydalia.shared.exception.PssInternalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

/**
 * The STS unit stream gives back the header and the rows in order, whatever the read size; the
 * sender orders units by slice time in the queue's direction; a stream that breaks off is refused
 * when read back.
 */
public class StsUnitStreamTest
{
	@Test
	public void headerAndRowsReadBackInSmallReads() throws Exception
	{
		// The argument counts rows after the column line: 2 here takes the column line plus two
		// rows, as the refusal test shows with 1 allowing two writes and refusing the third.
		StsUnitStream stream = new StsUnitStream(2);
		stream.printHeader("UNIT$LF$\n");
		stream.printHeader("t1$LF$\n");
		stream.printData("c1|c2\n".getBytes("UTF-8"));
		stream.printData("1|a\n".getBytes("UTF-8"));
		stream.printData("2|b\n".getBytes("UTF-8"));
		byte[] expected = "UNIT$LF$\nt1$LF$\nc1|c2\n1|a\n2|b\n".getBytes("UTF-8");
		assertEquals(expected.length, stream.getSize());

		ByteArrayOutputStream read = new ByteArrayOutputStream();
		// A 3-byte buffer is shorter than every header and row, so reads cross each boundary
		// between parts; read returns -1 once all bytes are given.
		byte[] buffer = new byte[3];
		int n;
		while ((n = stream.read(buffer, 0, buffer.length)) != -1)
			read.write(buffer, 0, n);
		assertArrayEquals(expected, read.toByteArray());
		// getAllData still returns every byte after the stream was read to the end.
		assertArrayEquals(expected, stream.getAllData());
	}

	@Test
	public void moreRowsThanDeclaredAreRefused() throws Exception
	{
		StsUnitStream stream = new StsUnitStream(1);
		stream.printData(new byte[] {1});
		stream.printData(new byte[] {2});
		try
		{
			stream.printData(new byte[] {3});
			fail("the stream holds the columns and one row only");
		}
		catch (PssInternalException expected)
		{
		}
	}

	@Test
	public void unitsOrderedBySliceTime() throws Exception
	{
		List<UnitForSend> units = new LinkedList<UnitForSend>(Arrays.asList(new UnitForSend("1700_5_t", false),
				new UnitForSend("900_5_t", true), new UnitForSend("1200_7_t", false)));
		// true puts 900 first and 1700 last, false the reverse, whatever each unit's boolean flag.
		Collections.sort(units, new UniqueIdCompare(true));
		assertEquals("900_5_t", units.get(0).getId());
		assertEquals("1700_5_t", units.get(2).getId());
		Collections.sort(units, new UniqueIdCompare(false));
		assertEquals("1700_5_t", units.get(0).getId());
		assertEquals("900_5_t", units.get(2).getId());
	}

	@Test
	public void aStreamEndingInsideAFieldIsRefused() throws Exception
	{
		// Each field ends in "$LF$\n"; the trailing "12" has no such end, so the third read must
		// throw instead of returning a partial field.
		SeperatedFieldsInputStream fields = fields("UNITS$LF$\nUNIT$LF$\n12");
		assertEquals("UNITS", fields.getNextField(true));
		assertEquals("UNIT", fields.getNextField(false));
		try
		{
			fields.getNextField(false);
			fail("the stream ends inside a field");
		}
		catch (PssInternalException expected)
		{
		}
	}

	@Test
	public void aUnitEndingBeforeItsEntityIsRefused() throws Exception
	{
		try
		{
			StsUnit.produce(fields("UNIT$LF$\n"));
			fail("the unit has no entity");
		}
		catch (PssInternalException expected)
		{
		}
		try
		{
			fields("").getNextFieldAsLong(true);
			fail("a mandatory time slice is missing");
		}
		catch (PssInternalException expected)
		{
		}
	}

	/**
	 * Wraps the text's UTF-8 bytes in a fresh stream for each use.
	 */
	private static SeperatedFieldsInputStream fields(String text) throws Exception
	{
		return new SeperatedFieldsInputStream(new ByteArrayInputStream(text.getBytes("UTF-8")));
	}
}
