package com.sydalia.portal.uiObjects.tableRender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.portal.exceptions.ValidationException;
import com.sydalia.portal.shared.Resource;
import com.sydalia.portal.shared.format.Formatter;
import com.sydalia.portal.uiObjects.tableRender.table.TableRenderException;
import com.sydalia.portal.uiObjects.tableRender.table.TableRenderer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortletPreferences;
import javax.portlet.RenderRequest;
import javax.portlet.WindowState;

import org.jdom.Element;
import org.junit.Test;

public class TableRendererTest
{
	/**
	 * Backing store for the preferences proxy; reads fall back to the default the caller passes.
	 */
	private final Map<String, String> m_prefs = new HashMap<String, String>();
	/**
	 * Set by a test to make the preferences' store call throw.
	 */
	private boolean m_storeFails = false;

	/**
	 * A bundle with three keys; col.cpu, col.load and col.console are absent, so their captions
	 * show the key itself.
	 */
	private final Resource m_resource = new Resource(new ListResourceBundle()
	{
		@Override
		protected Object[][] getContents()
		{
			return new Object[][] {{"col.host", "Host"}, {"col.state", "State"},
					{"iconLegendDescription.down", "Server down"}};
		}
	});

	/** The host's part: a render request in normal window state with in-memory preferences. */
	private RenderRequest renderRequest()
	{
		// Dispatches on the method name: getValue reads m_prefs or the default, setValue writes
		// it, and store throws only while m_storeFails is set. Every other call returns null,
		// which would fail for a method with a primitive return type.
		final PortletPreferences pf = (PortletPreferences) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {PortletPreferences.class}, (proxy, method, args) -> {
					if (method.getName().equals("getValue"))
						return m_prefs.getOrDefault(args[0], (String) args[1]);
					if (method.getName().equals("setValue"))
						m_prefs.put((String) args[0], (String) args[1]);
					if (method.getName().equals("store") && m_storeFails)
						throw new IllegalStateException("store in the render phase");
					return null;
				});
		// Only three request methods answer; the "/app" context path prefixes the image URLs
		// asserted below.
		return (RenderRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {RenderRequest.class}, (proxy, method, args) -> {
					switch (method.getName())
					{
						case "getPreferences": return pf;
						case "getWindowState": return WindowState.NORMAL;
						case "getContextPath": return "/app";
						default: return null;
					}
				});
	}

	/**
	 * The caption is optional so the last test can build a definition without one.
	 */
	private static Element field(String id, String format, String caption, String width)
	{
		Element field = new Element("field").setAttribute("id", id).setAttribute("format", format);
		if (caption != null)
			field.setAttribute("caption", caption);
		return field.setAttribute("width", width);
	}

	private static Element cell(String name, String text)
	{
		// Cells are named after their field's id and carry the value as text.
		return new Element(name).setText(text);
	}

	private String render(List<Element> rows, List<Element> fields) throws Exception
	{
		// "t1" is appended to the generated script function names, and 400 is later found in the
		// _portletWidth preference.
		return new TableRenderer(rows, fields, m_resource, new Formatter(Locale.US), "t1")
				.getHtmlTable(renderRequest(), "left", 300, 400);
	}

	@Test
	public void rendersRowsOfEachCellTypeWithCaptionsAndLegend() throws Exception
	{
		List<Element> fields = new ArrayList<Element>();
		fields.add(field("host", "link", "col.host", "100"));
		// The cpu field carries even and odd row colors plus a sort direction and sort id, which
		// show in the header as an icon and an onclick call.
		fields.add(field("cpu", "float", "col.cpu", "80").setAttribute("bgColor", "#EEEEEE")
				.setAttribute("bgColorOddRow", "#DDDDDD").setAttribute("sort", "asc").setAttribute("sort-id", "CPU"));
		fields.add(field("state", "icon", "col.state", "40"));
		fields.add(field("load", "stack-graph", "col.load", "100"));
		fields.add(field("console", "linkI3Launch", "col.console", "60"));

		// With maxValue 10, the value-5 bar fills 5/10 of the 100px field, and the value-0 bar is
		// dropped, so "blue" never appears.
		Element load = cell("load", "").setAttribute("maxValue", "10");
		load.addContent(new Element("v").setAttribute("value", "5").setAttribute("barColor", "red"));
		load.addContent(new Element("v").setAttribute("value", "0").setAttribute("barColor", "blue"));
		List<Element> rows = new ArrayList<Element>();
		rows.add(new Element("row").addContent(cell("host", "db01").setAttribute("href", "h=db01"))
				.addContent(cell("cpu", "1234.5")).addContent(cell("state", "down")).addContent(load)
				.addContent(cell("console", "c1").setAttribute("href", "c 1")));
		// Row two: a link with no href, an unparsable float, a state with a font color code, and a
		// stack graph whose maxValue is 0.
		rows.add(new Element("row").addContent(cell("host", "web02")).addContent(cell("cpu", "x"))
				.addContent(cell("state", "down").setAttribute("fontColor", "1"))
				.addContent(cell("load", "").setAttribute("maxValue", "0")).addContent(cell("console", "c2")));

		String html = render(rows, fields);

		// header captions through the resource (a missing key shows as is), sort icon and sort call
		assertTrue(html.contains("px'>Host</span>"));
		// col.cpu is missing from the bundle, so the key itself is shown.
		assertTrue(html.contains("px'>col.cpu</span>"));
		assertTrue(html.contains("<IMG src='/app/themes/default/images/asc.gif'/>"));
		assertTrue(html.contains("onclick=\"SORT_CLICK_FUNCTION_t1('CPU')\""));
		// row 1: drill link, formatted float on the odd-row color, icon, one stack bar, launch link
		assertTrue(html.contains("<tr class='OddRow'>"));
		assertTrue(html.contains("<a href=\"javascript:drill_func_t1('h\\u003ddb01')\">db01</a>"));
		// Row one is odd, so the cpu cell uses bgColorOddRow, and 1234.5 formatted for Locale.US
		// reads 1,234.50 in both title and text.
		assertTrue(html.contains("style='background-color:#DDDDDD' ><div style='overflow: hidden; width:80px;;'>"
				+ "<div title=\"1,234.50\">1,234.50</div>"));
		assertTrue(html.contains("<img src='/app/themes/default/images/down.gif'>"));
		// 5 of 10 on a 100px field gives 50px.
		assertTrue(html.contains("background-color:red' width =50px></td>"));
		assertTrue(!html.contains("blue"));
		assertTrue(html.contains("<a href=\"javascript:drill_i3_t1('c\\u00201')\">c1</a>"));
		// row 2: link without href is plain, unparsable float shown as text, font color code
		assertTrue(html.contains("<tr class='EvenRow'>"));
		assertTrue(html.contains("<div title=\"web02\">web02</div>"));
		assertTrue(html.contains("style='background-color:#EEEEEE' ><div style='overflow: hidden; width:80px;;'>"
				+ "<div title=\"x\">x</div>"));
		// Font color code 1 comes out as this color.
		assertTrue(html.contains("; color:#C20000;'>"));
		// one legend entry for the icon used twice, and the drill forms' script
		assertEquals(html.indexOf("class=CellDescription>Server down</TD>"),
				html.lastIndexOf("class=CellDescription>Server down</TD>"));
		assertTrue(html.contains("<TABLE cellspacing=0 class='IconsLegendTable'>"));
		assertTrue(html.contains("function drill_func_t1(p_parameter){ form_drill_func_t1.drillContext.value"));
		// The width passed to getHtmlTable is saved through setValue.
		assertEquals("400", m_prefs.get("_portletWidth"));
	}

	@Test
	public void rendersWhenPreferencesCannotBeStored() throws Exception
	{
		// store now throws, yet rendering must still return the table.
		m_storeFails = true;
		List<Element> fields = new ArrayList<Element>();
		fields.add(field("host", "string", "col.host", "100"));
		List<Element> rows = new ArrayList<Element>();
		rows.add(new Element("row").addContent(cell("host", "db01")));

		assertTrue(render(rows, fields).contains("<div title=\"db01\">db01</div>"));
	}

	@Test
	public void stackGraphTooltipWithQuoteStaysInItsAttribute() throws Exception
	{
		List<Element> fields = new ArrayList<Element>();
		fields.add(field("load", "stack-graph", "col.load", "100"));
		Element load = cell("load", "").setAttribute("maxValue", "10").setAttribute("tooltip", "today's load");
		load.addContent(new Element("v").setAttribute("value", "5").setAttribute("barColor", "red"));
		List<Element> rows = new ArrayList<Element>();
		rows.add(new Element("row").addContent(load));

		// The apostrophe is written as &#39;, so it cannot end the single-quoted title attribute.
		assertTrue(render(rows, fields).contains("<table height=16px title='today&#39;s load' cellspacing='0'"));
	}

	@Test
	public void fieldMissingFromRowAndBadFieldDefinitionAreRejected() throws Exception
	{
		List<Element> fields = new ArrayList<Element>();
		fields.add(field("host", "string", "col.host", "100"));
		fields.add(field("state", "icon", "col.state", "40"));
		List<Element> rows = new ArrayList<Element>();
		// The row lacks the declared "state" cell.
		rows.add(new Element("row").addContent(cell("host", "db01")));
		try
		{
			render(rows, fields);
			fail("a row without the declared field 'state' must be rejected");
		}
		catch (ValidationException e)
		{
			// The message embeds the offending row's XML.
			assertEquals("Declared field 'state' does not exist in data row(row index - "
					+ "<row><host>db01</host></row>)", e.getMessage());
		}

		// The row still lacks "state", yet the caption error is raised, so field definitions are
		// checked before the rows.
		fields.set(1, field("state", "icon", null, "40"));
		try
		{
			render(rows, fields);
			fail("a field definition without caption must be rejected");
		}
		catch (TableRenderException e)
		{
			assertEquals("Attribute 'caption' is expected in the table columns definition", e.getMessage());
		}
	}
}
