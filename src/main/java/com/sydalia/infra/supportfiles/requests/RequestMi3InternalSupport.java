/*
 * Overrides the support-data worker for the main service. doWork does not call the base version,
 * so this service writes no events, thread or OS files. Instead it marks the main-thread flag true
 * and writes, in order, the action items, the server, instance and installation query results,
 * known updates, server versions, and an inventory spreadsheet into OUTPUT_FOLDER. Most steps
 * route a failure through handleError, so that one output file holds a stack trace while the later
 * steps still run.
 */
package com.sydalia.infra.supportfiles.requests;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.inventory.core.Inventory;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

public class RequestMi3InternalSupport extends RequestI3fpInternalSupport
{
	final static public String SERVICE_ID_MAIN = "in-mi3-support-data";

	@Override
	protected void doWork(boolean fullMode) throws PssInternalException
	{
		// This flag is set before any step runs.
		MainThread.setMainThread(true);
		getActionItem();
		getServers();
		getInstances();
		getInstallations();
		// getUpdates catches nothing, so a PssInternalException here ends doWork before the
		// versions and inventory files are written.
		getUpdates();
		getVersions();
		getInventory();
	}

	private void getInventory() throws PssInternalException
	{
		String fileName = OUTPUT_FOLDER + "/inventory.xls";
		try 
		{
			Inventory inventory = new Inventory(null);
			inventory.createReport(fileName);
		} 
		catch (Exception e) 
		{
			handleError(e, fileName);
		}
	}
	
	private void getActionItem() throws PssInternalException
	{
		String fileName = OUTPUT_FOLDER + "/psin_action_item.xml";
		try 
		{
			ActionItems ai = ActionItems.getAllItems();
			// Action items are listed with the permissions of the user named "admin"; if that
			// lookup fails, the catch below records the error in the action-item file.
			String adminUserId = Users.loadUserByName("admin", true).getKey();
			ai.list(fileName, new UserPermissionsManager(adminUserId));
		} 
		catch (Exception e) 
		{
			handleError(e, fileName);
		}
	}
	
	private void getServers() throws PssInternalException
	{
		// The three query steps share queryToFile and differ only in query name, query file and
		// output name.
		queryToFile("getServersForInstallerWithOther", "in_in_predefined_queries.xml", null, "psin_servers_list.xml");
	}
	
	private void getInstances() throws PssInternalException
	{
		queryToFile("GetInstances", "in_support_files.xml", null, "psin_instances_list.xml");
	}
	
	private void getInstallations() throws PssInternalException
	{
		queryToFile("GetInstallations", "in_support_files.xml", null, "psin_installations_list.xml");
	}
	
	private void getUpdates() throws PssInternalException
	{
		String fileName = OUTPUT_FOLDER + "/updates.xml";
		KnownUpdates ku = KnownUpdates.getInstance();
		ku.printUpdates(UiLanguage.DEFAULT, fileName);
	}
	
	private void getVersions() throws PssInternalException 
	{
		String fileName = OUTPUT_FOLDER + "/psin_server_versions.xml";
		try 
		{
			ServersVersions sv = new ServersVersions();
			sv.print(UiLanguage.DEFAULT, null, new EnhancedFile(fileName).getUtf8PrintStream(false));
		} 
		catch (Exception e) 
		{
			handleError(e, fileName);
		}
	}

	/**
	 * Runs a named query from the given query file and writes the resulting element as XML to
	 * OUTPUT_FOLDER/outFileName. Only PssInternalException is caught; any other exception
	 * propagates out of doWork.
	 */
	private void queryToFile(String queryName, String queryFileName, Parameters parameters, String outFileName) throws PssInternalException
	{
		String fileName = OUTPUT_FOLDER + "/" + outFileName;
		try
		{
			Element e = I3DbQuery.runAndCheck(queryName, queryFileName, parameters);
			printXml(e, fileName);
			new XmlPrinter(e).print(fileName);
		}
		catch(PssInternalException e)
		{
			handleError(e, fileName);
		}
	}

	private void printXml(Element element, String fileName) throws PssInternalException
	{
		try
		{
			new XmlPrinter(element).print(fileName);
		}
		catch(PssInternalException e)
		{
			handleError(e, fileName);
		}
	}
}
