package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptAutoDiscovery;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.Progress;
import com.sydalia.shared.util.xml.XMLAnswerException;
import com.sydalia.shared.util.xml.XmlAnswer;

import org.jdom.Element;

/**
 * script result to handle returned xml
 */
public class ScriptResultXml extends ScriptResult
{
	private Element m_result; //xml returned by the script

	public void analyzeResult() throws PssInternalException
	{
		Script script = getScript();
		// Only ScriptAutoDiscovery exposes returned XML, so this result cannot be used with any
		// other script type.
		if (!(script instanceof ScriptAutoDiscovery))
		{
			throw new InfraException(null, "can't analyze script result, the script doesn't match the expected script type");
		}
		m_result = ((ScriptAutoDiscovery) script).getReturnedXml();
		// Errors are checked first. A failing answer throws before the script is marked finished
		// or its progress is changed.
		checkForErrors();
		setProgressCompleted();
	}

	/**
	 * set progress to 100%
	 * @throws PssInternalException
	 */
	private void setProgressCompleted() throws PssInternalException
	{
		Script script = getScript();
		// mark the script as finished, so it won't get aborted. The script return an XML and terminates
		script.setFinished();
		GuiApiProgress guiApiProgress = script.getScriptGuiApi();
		// Progress is set only in GUI mode; the script is marked finished in either case.
		if(GuiApi.isGuiMode(guiApiProgress))
		{
			Progress progress = guiApiProgress.getProgress();
			progress.setStatus(100, 100, "script update from returned XML");
			guiApiProgress.setProgress(progress);
		}
	}

	/**
	 * go over all nodes and check there is no error
	 * @throws PssInternalException
	 */
	private void checkForErrors() throws PssInternalException
	{
		try
		{
			// Checks every level of the tree, not only the root element.
			XmlAnswer.checkNoErrorAllLevels(m_result);
		}
		catch (XMLAnswerException e)
		{
			throw new InfraException(e, "erros found in detector response");
		}
	}


	@Override
	public boolean saveResult()
	{
		return true;
	}

	public Element getXmlResult()
	{
		return m_result;
	}


	public void setResult(Element result)
	{
		this.m_result = result;
	}

}
