/*
 * Checks two parts of table rendering. The first is the factory that picks a cell formatter class
 * from a format type string. The second is the shared formatter that turns a raw cell string into
 * display text. One US-locale formatter is passed to the factory and also used directly, so both
 * tests see the same separators.
 */
package com.sydalia.portal.uiObjects.tableRender.format;

import static org.junit.Assert.assertEquals;

import com.sydalia.portal.shared.format.Formatter;

import java.util.Locale;

import org.junit.Test;

public class FormatterFactoryTest
{
	/**
	 * Fixing the locale fixes the grouping and decimal marks, so 1234.5 must come back as "1,235"
	 * whatever the JVM's default locale is.
	 */
	private final Formatter m_formatter = new Formatter(Locale.US);

	/**
	 * Only the class of the returned formatter is compared, and the three trailing nulls are
	 * passed straight through.
	 */
	private Class<?> formatterFor(String formatType) throws Exception
	{
		return FormatterFactory.getFormatter(formatType, m_formatter, null, null, null).getClass();
	}

	@Test
	public void choosesFormatterByFormatType() throws Exception
	{
		assertEquals(LinkFormatter.class, formatterFor("link"));
		assertEquals(LinkI3LaunchFormatter.class, formatterFor("linkI3Launch"));
		assertEquals(StackGraphFormatter.class, formatterFor("stack-graph"));
		// anything else, a null type and a type in another case included, is legacy
		assertEquals(LegacyFormatter.class, formatterFor("number"));
		assertEquals(LegacyFormatter.class, formatterFor(null));
		assertEquals(LegacyFormatter.class, formatterFor("Link"));
	}

	@Test
	public void formatsValuesByFormatType()
	{
		// 1234.5 as "number" is rounded to no decimals and gets a thousands comma. " 0.1 " as
		// "float" is trimmed and shown with two decimals.
		assertEquals("1,235", m_formatter.format("1234.5", "number").m_strValue);
		assertEquals("0.10", m_formatter.format(" 0.1 ", "float").m_strValue);
		// A percentage shows the value as given, so 12.345 becomes "12.35%" and not a hundred
		// times larger.
		assertEquals("12.35%", m_formatter.format("12.345", "percentage").m_strValue);
		assertEquals("512 B", m_formatter.format("512", "byte").m_strValue);
		// 1572864 is 1.5 times 1048576, hence "1.5 MB", while 512 stays in plain bytes.
		assertEquals("1.5 MB", m_formatter.format("1572864", "byte").m_strValue);
		// 90061 seconds is one day (86400) plus 3661 seconds, which is 1:01:01.
		assertEquals("1d 1:01:01", m_formatter.format("90061", "duration").m_strValue);
		assertEquals("0:00:59", m_formatter.format("59", "duration").m_strValue);
		// A checkbox is a disabled input, checked for "true" and unchecked for "0".
		assertEquals("<input type='checkbox' disabled checked>", m_formatter.format("true", "checkbox").m_strValue);
		assertEquals("<input type='checkbox' disabled>", m_formatter.format("0", "checkbox").m_strValue);
		// An icon name without an extension gets ".gif" appended, while "ok.png" is kept as it is.
		assertEquals("ok.gif", m_formatter.format("ok", "icon").m_strValue);
		assertEquals("ok.png", m_formatter.format("ok.png", "icon").m_strValue);
		// text, and a value that does not parse for its type, is shown escaped as given
		assertEquals("a &lt;b&gt; &amp; &quot;c&quot;", m_formatter.format("a <b> & \"c\"", "string").m_strValue);
		// "n/a" does not parse as a number, so it is returned as given.
		assertEquals("n/a", m_formatter.format("n/a", "number").m_strValue);
		// A null value yields an empty string rather than an exception.
		assertEquals("", m_formatter.format(null, "number").m_strValue);
	}
}
