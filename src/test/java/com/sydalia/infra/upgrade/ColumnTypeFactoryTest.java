package com.sydalia.infra.upgrade;

import static org.junit.Assert.assertEquals;

import com.sydalia.infra.upgrade.v90tov95.db.column.ColumnTypeFactory;

import org.junit.Test;

/**
 * The old main tables' values become SQL literals by column type: text quoted with its quotes
 * doubled, numbers as they are, dates without fraction, empty values as null.
 */
public class ColumnTypeFactoryTest
{
	@Test
	public void valuesBecomeLiteralsOfTheirType() throws Exception
	{
		assertEquals("'it''s'", ColumnTypeFactory.getColumnType("varchar2").getValue("it's"));
		assertEquals("'a'", ColumnTypeFactory.getColumnType("CHAR").getValue("a"));
		assertEquals("null", ColumnTypeFactory.getColumnType("VARCHAR").getValue(""));
		assertEquals("42", ColumnTypeFactory.getColumnType("NUMBER").getValue("42"));
		assertEquals("{pss TO_DATE('2010-01-02 03:04:05','YYYY-MM-DD HH24:MI:SS')}",
				ColumnTypeFactory.getColumnType("datetime").getValue("2010-01-02 03:04:05.123"));
	}
}
