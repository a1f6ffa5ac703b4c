/*
 * Reads one or more values from an XML file fetched by the parent scan-file probe.
 * updateProbeParams asks the probe to fetch the file, and run0 later reads its content from the
 * parent's probe result. It evaluates the configured XPath, splits the text with the command's
 * regex, and adds the parts as current-instance properties. XPath failures are logged as warnings
 * and give an empty output.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.FilesProbeParams;
import com.sydalia.autodiscovery.probes.FilesProbeResult;
import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.logger.Level;

import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.xpath.XPath;

public class GetXMLNode extends AbstractScanFileChild {
	private static final String XPATH = "xpath";
	private static final String NAMESPACES = "namespaces";
	private static final String GET_MULTIPLE_NODES = "getMultipleNodes";
	private static final String OUT_PROPERTY_DELIMITER = "outPropertyDelimiter";
	private static final String AD_DEFAULT_NAMESPACE_PREFIX = "def";

	public GetXMLNode(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
		super(parentCommand, commandElement, commandChildIndex);
	}

	@Override
	protected CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex) {
		CommandOutput commandOutput = getNewCommandOutput();
		FilesProbeResult probeResult = (FilesProbeResult)((AbstractProbeCommand)m_parentCommand).getProbeResult();
		String absoluteFileName = getAbsoluteFileName();
		String xpath = getParam(XPATH);
		String namespaces = getParam(NAMESPACES);
		// Parsed with Boolean.parseBoolean, so a missing parameter means a single node.
		String getMultipleNodes = getParam(GET_MULTIPLE_NODES);
		String outPropertyDelimiter = getParam(OUT_PROPERTY_DELIMITER);

		StringBuffer actualFileSB = new StringBuffer();
		String fileContent = probeResult.getFileContent(absoluteFileName, actualFileSB);
		// An empty or unreadable file leaves the output empty.
		if ((fileContent != null) && (!fileContent.equals(""))) {
			try {
				String nodeValue = getXPathValues(absoluteFileName, fileContent, xpath, namespaces, Boolean.parseBoolean(getMultipleNodes), outPropertyDelimiter);
				String[] outputValues = parseByRegexPattern(nodeValue, getRegex());
				commandOutput.addCurrInstanceProperties(outputValues);
			} catch (GenericDetectorRuntimeException e) {
				ADLogger.focalLogger.log(Level.WARNING, "1005208", new Object[]{getClass()}, e);
			}
		}
		return commandOutput;
	}

	@Override
	public void updateProbeParams(ProbeParams probeParams) {
		FilesProbeParams filesProbeParams = (FilesProbeParams)probeParams;
		String absoluteFileName = getAbsoluteFileName();

		filesProbeParams.addGetFileEntry(absoluteFileName);
	}

	@SuppressWarnings("unchecked")
	private String getXPathValues(String fileName, String fileContent, String xpath, String namespaces, boolean getMultipleNodes, String outPropertyDelimiter) { 
		try {
			ScanFile parentCommand = ((ScanFile)m_parentCommand);
			Element rootElement = parentCommand.getParsedXMLFile(fileName, fileContent);
			XPath xpathObj = XPath.newInstance(xpath);

			// a default namespace without a prefix is bound to the "def" prefix
			Namespace rootNamespace = rootElement.getNamespace();
			String defaultNamespaceURI = rootNamespace.getURI();
			// A root in a default namespace with no prefix is reachable only through "def", as in
			// "/def:root".
			if (!defaultNamespaceURI.equals("")) {
				if (rootNamespace.getPrefix().equals("")) {
					xpathObj.addNamespace(AD_DEFAULT_NAMESPACE_PREFIX, defaultNamespaceURI);
				}
			}
			// Expected as comma-separated prefix=URI pairs, for example "a=urn:x,b=urn:y"; each
			// pair is split on "=".
			if (namespaces != null) {
				String[] namespacesArray = StringUtils.stringToArray(namespaces, ",");
				for (int i = 0; i < namespacesArray.length; i++) {
					String currNamespaceStr = namespacesArray[i];
					String[] currNamespaceTokens = currNamespaceStr.split("=");
					String currNamespace = currNamespaceTokens[0];
					String currURI = currNamespaceTokens[1];

					xpathObj.addNamespace(currNamespace, currURI);
				}
			}
			String rc;
			// Values are joined with the delimiter and the trailing one is cut: nodes "a" and "b"
			// with ";" give "a;b;" and then "a;b". No matches give "".
			if (getMultipleNodes) {
				List selectedNodes = xpathObj.selectNodes(rootElement);
				StringBuilder sb = new StringBuilder();
				for (Iterator iter = selectedNodes.iterator(); iter.hasNext();) {
					Object singleNodeElement = iter.next();
					String singleNodeValue = getSingleNodeValue(singleNodeElement);
					sb.append(singleNodeValue);
					sb.append(outPropertyDelimiter);
				}
				rc = sb.toString();
				if (rc.length() > 0) {
					rc = rc.substring(0, sb.length() - outPropertyDelimiter.length());
				}
			} else {
				Object selectedNode = xpathObj.selectSingleNode(rootElement);
				rc = getSingleNodeValue(selectedNode);
			}

			return rc;
		} catch (Exception e) {
			throw new GenericDetectorRuntimeException(4, "Failed to select nodes with xpath " + xpath, e);
		}		
	}

	/**
	 * No node gives ""; attributes and elements are trimmed, and any other selected object uses
	 * its toString.
	 */
	private String getSingleNodeValue(Object singleNodeElement){
		String rcNodeValue = "";
		if(singleNodeElement != null){
			if (singleNodeElement instanceof Attribute) {
				rcNodeValue =((Attribute)singleNodeElement).getValue().trim();
			} else if (singleNodeElement instanceof Element) {
				rcNodeValue = ((Element)singleNodeElement).getTextTrim();
			} else {
				rcNodeValue = singleNodeElement.toString();
			}
		}
		return rcNodeValue;
	}
}
