/*
 * Sends requests to the main server, which is started once for the class. Each request is built by
 * send as a "request" element carrying login user 1 and the given children. Session-based tests
 * first call "__session_start" on in-sitemap-simple. They then pass the returned session-id to the
 * tree, start-point and dashboard services, cloning it for each request because a JDOM element can
 * have only one parent. Answers are checked by child text and by XPath over rowset rows.
 */
package com.sydalia.infra.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.shared.util.requests.Requestor;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The site map, tree and licence requests of the started main server, sent as the GUI sends them:
 * the tree's top nodes in a progress session, also on a whole-tree refresh, the start point's
 * instances, a licence check that stays in force (no licence is found, a made one is refused and
 * not stored), and the dashboard's categories and their details.
 */
public class SiteMapTreeLicencesJobTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
	}

	@Test
	public void treeListsItsTopNodesInTheSession() throws Exception
	{
		Element session = new Element("session-id").setText(send("in-sitemap-simple", "__session_start").getChildText("session-id"));
		// Each use gets a clone: adding the same element to a second request fails while it is
		// still attached to the first.
		Element tree = send("in-tree", "tree-expand", (Element) session.clone());
		// Node ids are a number, "%%" and a name; the two rows expected are the top nodes.
		assertNotNull(XPath.selectSingleNode(tree, "rowset/row[node-id='1%%TECHNOLOGIES']"));
		assertNotNull(XPath.selectSingleNode(tree, "rowset/row[node-id='2%%ENVIRONMENTS']"));

		Element instances = send("in-start-point", "get-instances", (Element) session.clone());
		// No instance rows were added, so the start point is expected to report zero rows.
		assertEquals("0", instances.getChild("rowset").getChild("rowset-info").getChildText("total-rows"));
		Element admin = send("in-start-point", "get-admin-environments-filter-list", (Element) session.clone(),
				new Element("column-name").setText("ENVIRONMENT_NAME"));
		// string(...) yields the first matching row's text, or an empty string when no row
		// matches. A missing row therefore fails on the compared value instead of throwing.
		assertEquals("_IN_ALL", XPath.newInstance("string(rowset/row/ENVIRONMENT_NAME)").valueOf(admin));
	}

	@Test
	public void aRefreshWithoutANodeListsTheTopNodes() throws Exception
	{
		Element session = new Element("session-id").setText(send("in-sitemap-simple", "__session_start").getChildText("session-id"));
		// The session element is passed without a clone here, since it is added to only one
		// request.
		Element tree = send("in-tree", "tree-expand", session, new Element("refresh").setText("true"));
		assertNotNull(XPath.selectSingleNode(tree, "rowset/row[node-id='1%%TECHNOLOGIES']"));
	}

	@Test
	public void licenceCheckStaysInForce() throws Exception
	{
		Element check = send("in-licenses", "check-product-license", new Element("product-type").setText("IN"),
				new Element("installation-type").setText("FP"), new Element("feature-type").setText("FP"));
		// With no licence present, the check is expected to answer with error code 11272.
		assertEquals("11272", check.getChild("error").getChildText("code"));

		Element license = new Element("license").addContent(new Element("server").setText("localhost"))
				.addContent(new Element("product").setText("IN")).addContent(new Element("installation").setText("FP"))
				.addContent(new Element("license").setText("made-up")).addContent(new Element("feature-code").setText("FP"));
		Element applied = send("in-licenses", "apply-license", new Element("license-content").addContent(new Element("licenses").addContent(license)));
		// The made-up licence text is refused with code 11260. The get-licenses count of zero that
		// follows shows that nothing was stored for it.
		assertEquals("11260", applied.getChild("error").getChildText("code"));
		assertEquals("0", send("in-licenses", "get-licenses").getChild("rowset").getChild("rowset-info").getChildText("total-rows"));
	}

	@Test
	public void dashboardCountsTheMainServersAgent() throws Exception
	{
		Element session = new Element("session-id").setText(send("in-sitemap-simple", "__session_start").getChildText("session-id"));
		Element categories = send("in-dashboard", "dashboard-get-categories", (Element) session.clone(), new Element("report-stopped-agents").setText("true"),
				new Element("report-no-load").setText("true"));
		// The AGENT category is expected to count one component. Its name is read next so that the
		// details request can ask for that category.
		assertEquals("1", XPath.newInstance("string(rowset/row[detailType='AGENT']/totalComponents)").valueOf(categories));
		String category = XPath.newInstance("string(rowset/row[detailType='AGENT']/name)").valueOf(categories);
		Element details = send("in-dashboard", "dashboard-get-details", (Element) session.clone(), new Element("report-stopped-agents").setText("true"),
				new Element("report-no-load").setText("true"), new Element("category").setText(category));
		// The row for product IN in that category is expected to show the criticality icon
		// "Medium".
		assertEquals("Medium", XPath.newInstance("string(rowset/row[product='IN']/criticalityIcon)").valueOf(details));
	}

	@Test
	public void dashboardDetailsOfAnAbsentCategoryAreEmpty() throws Exception
	{
		Element session = new Element("session-id").setText(send("in-sitemap-simple", "__session_start").getChildText("session-id"));
		Element details = send("in-dashboard", "dashboard-get-details", session, new Element("report-stopped-agents").setText("true"),
				new Element("report-no-load").setText("true"), new Element("category").setText("no-such-category"));
		// An unknown category gives an empty rowset, not an error element.
		assertEquals("0", details.getChild("rowset").getChild("rowset-info").getChildText("total-rows"));
	}

	private static Element send(String serviceId, String type, Element... data) throws Exception
	{
		Requestor requestor = new Requestor(serviceId, "localhost", MainServerTestSupport.PORT);
		// With error checking off, error answers come back as data, so the tests can read their
		// codes.
		requestor.setCheckForErrors(false);
		Element request = new Element("request").addContent(new Element("login-user-id").setText("1"));
		for (Element child : data)
			request.addContent(child);
		requestor.addRequest(type, request);
		// A null result from sendRequests leads to parsing the raw response stream and taking its
		// root's "response" child. Any other result falls back to getFirstResponse.
		if (requestor.sendRequests() == null)
			return new SAXBuilder().build(requestor.getResponseStream()).getRootElement().getChild("response");
		return requestor.getFirstResponse();
	}
}
