/*
 * Holds optional overrides for a template listener install: a server alias, physical name, port
 * and relay flag from an override element, plus one setup parameter set per instance element. The
 * data comes either from the override file in the working directory or from a child element of a
 * request. If the file or the element is missing, every field stays null and the instance list
 * stays empty. installInstances replays each stored instance setup against a given server.
 */
package com.sydalia.infra.setup.core.dormant;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.renamemove.core.server.RenameServer;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.util.LinkedList;

import org.jdom.Element;

public class DormantOverride
{
	public static final String FILE_NAME = "template-listener_override.xml";
	public static final String ELEMENT_ROOT = "template-listener-override";
	public static final String ELEMENT_OVERRIDE = "override";
	public static final String ELEMENT_INSTANCE = "instance";

	private String m_serverAlias;
	private String m_serverFullName;
	private Integer m_port;
	private Boolean m_relay;
	private LinkedList<SetupParameters> m_instances = new LinkedList<SetupParameters>();


	public DormantOverride() throws PssInternalException
	{
		File file = new File(FILE_NAME);
		// No file means no overrides, and the getters then return null.
		if (!file.exists())
			return;
		XmlBuilder xml = new XmlBuilder(file);
		Element request = xml.getRoot();
		load(request);
	}

	public DormantOverride(Element request) throws PssInternalException
	{
		// getChild returns null when the request lacks this child, and load treats null as no
		// overrides.
		request = request.getChild(DormantOverride.ELEMENT_ROOT);
		load(request);
	}

	private void load(Element request) throws PssInternalException
	{
		if (request==null)
			return;
		// The override element and the instance elements are read independently, so either one can
		// appear without the other.
		loadOverride(request);
		loadInstances(request);
	}

	private void loadInstances(Element request) throws PssInternalException
	{
		for (Element instance : XMLUtility.getChildren(request,DormantOverride.ELEMENT_INSTANCE))
			m_instances.add(new SetupParameters(instance));
	}

	private void loadOverride(Element request) throws PssInternalException
	{
		Element overrideElement = request.getChild(DormantOverride.ELEMENT_OVERRIDE);
		if (overrideElement==null)
			return;
		Parameters parameters = new Parameters(overrideElement);
		// The boxed Integer and Boolean fields let an absent value stay null. DormantInstall
		// forwards the relay only when it is non-null.
		m_serverAlias = parameters.getParameterValue("template-listener-server-machine-name",false);
		m_serverFullName = parameters.getParameterValue("server-machine-physical-name-template-listener",false);
		m_port = parameters.getParameterValueAsInteger("server-machine-port-template-listener",false);
		m_relay = parameters.getParameterValueAsBoolean("server-machine-use-communication-relay-template-listener",false);
	}


	public String getServerAlias() {
		return m_serverAlias;
	}

	public String getServerFullName() {
		return m_serverFullName;
	}

	public Integer getServerPort() {
		return m_port;
	}

	public Boolean getServerRelay() {
		return m_relay;
	}


	public Element getAllFile() throws PssInternalException
	{
		File file = new File(FILE_NAME);
		// With no file present, an empty root element is returned, so callers always get an
		// element.
		if (!file.exists())
			return new Element(ELEMENT_ROOT);

		XmlBuilder xml = new XmlBuilder(FILE_NAME);
		Element existingFile = xml.getRoot();
		// Detaching removes the root from its JDOM document so it can be attached under another
		// parent. Renaming it to the root name matches what the request constructor looks for.
		existingFile.detach();
		existingFile.setName(ELEMENT_ROOT);
		return existingFile;
	}

	public ActionItems installInstances(DbServer template,String userId) throws PssInternalException
	{
		ActionItems actionItems = new ActionItems();
		// Instances run in the order they appeared in the XML, each as its own setup process.
		// Their action items are appended in that order.
		for (SetupParameters instance : m_instances)
		{
			// References to template-listener in the instance parameters are rewritten to the
			// target server's name before the setup runs.
			RenameServer.updateServerParameters(instance,"template-listener",template.getName());
			SetupProcess process = SetupProcess.produceAndRun(instance,null,userId,false);
			actionItems.add(process.getActionItems());

		}
		return actionItems;
	}
}
