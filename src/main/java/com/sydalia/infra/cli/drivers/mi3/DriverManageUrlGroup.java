/*
 * Lists, sets or deletes URL groups of proxies, with the operation argument picking the path. List
 * writes every group, or only those of one alias, to an output file as a rowset of XML rows. Set
 * creates or updates a named group with a URL on a proxy, and delete removes a named group that
 * must already exist.
 */
package com.sydalia.infra.cli.drivers.mi3;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbUrlGroup;
import com.sydalia.infra.db.DbUrlGroups;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlStreamWriter;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxRowset;

import java.io.PrintStream;
import java.util.LinkedList;

import org.jdom.Element;

public class DriverManageUrlGroup extends DriverRunThroughMainLocally {

	protected void addValidArguments() throws PssInternalException {
		super.addValidArguments();
		getArguments().addValidArgument("alias");
		getArguments().addValidArgument("url");
		getArguments().addValidArgument("group-name");
		getArguments().addValidArgument("operation");
		getArguments().addValidArgument("output-file");
	}
	
	protected void doWorkOnMainJvm() throws PssInternalException {
		String operationArgument = getArguments().getArgument("operation", true);
		UrlGroupOperation operation = UrlGroupOperation.produce(operationArgument);

		// Anything other than list goes to update, where anything other than set is treated as
		// delete.
		if (operation.equals(UrlGroupOperation.LIST)) {
			getList();
		}
		else {
			update(operation);
		}
	}

	private void getList() throws PssInternalException {
		String outputFile = getOutputFile("url_group");
		
		String alias = getArguments().getArgument("alias", false);
		LinkedList <DbUrlGroup> urlGroups;
		// Without an alias every group is listed; with one, loadByProxy limits the list to that
		// proxy's groups.
		if (alias == null) {
			urlGroups = DbUrlGroups.loadAll().getList();
		}
		else {
			DbProxy proxy = DbProxy.loadByAlias(alias, true);
			urlGroups = DbUrlGroups.loadByProxy(proxy).getList();
		}
		
		// The finally block closes the stream even when writing a row fails.
		PrintStream out = new PrintStream(new EnhancedFile(outputFile).getOuputStream());
		try {
		XmlStreamWriter.printXmlTagStart(out, "rowset", null);
		for (DbUrlGroup urlGroup : urlGroups) {
			Element rowsetInfo = urlGroup.toXml(new XmlSyntaxRowset());
			// Each row drops its class attribute and gains an ALIAS element naming its proxy, so
			// rows from several proxies can be told apart in one file.
			rowsetInfo.removeAttribute("class");
			rowsetInfo.addContent(new Element("ALIAS").setText(urlGroup.getProxy().getAlias()));
			new XmlPrinter(rowsetInfo).print(out);
		}
		XmlStreamWriter.printXmlTagEnd(out, "rowset");
		}
		finally {
			out.close();
		}
	}

	private void update(UrlGroupOperation operation)
			throws PssInternalException {
		String alias = getArguments().getArgument("alias", true);
		DbProxy proxy;
		try {
			proxy = DbProxy.loadByAlias(alias, true);
		}
		catch (PssInternalException e) {
			InfraException exception = new InfraException(e, "The node's alias (" + alias + ") not found.");
			exception.setErrorNumber(11420);
			exception.setParameter("alias", alias);
			throw exception;			
		}
		
		String groupName = getArguments().getArgument("group-name", true);
		if (operation.equals(UrlGroupOperation.SET)) {
			// Only set validates the name, since delete just looks up an existing group.
			validateGroupName(groupName);
			DbUrlGroup group = new DbUrlGroup(proxy, groupName, true);
			String url = getArguments().getArgument("url", true);
			group.setUrl(url);
			group.addOrUpdate();
		}
		else {
			DbUrlGroup dbUrlGroup = DbUrlGroup.loadById(proxy, groupName, false);
			// Deleting a missing group is an error, 11421, carrying the proxy alias and the group
			// name.
			if (dbUrlGroup == null) {
				InfraException e = new InfraException(null, "not found");
				e.setErrorNumber(11421);
				e.setParameter("proxy", proxy.getAlias());
				e.setParameter("name", groupName);
				throw e;
			}
			dbUrlGroup.delete();
		}
	}

	private void validateGroupName(String groupName)
			throws PssInternalException {
		DbField.isValidDbTextField(groupName, true, false);
	}

}
