package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.probes.FilesProbeParams;
import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.ProbeResult;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.shared.util.XMLUtils;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Fetches the files its children read (named by the params "name", comma separated, and
 * "folder") with the files probe. Children such as GetXMLNode read the fetched content; an XML
 * file is parsed once per run.
 */
public class ScanFile extends AbstractProbeCommand {
    private Map<String, Element> m_parsedFiles = new HashMap<String, Element>();

    public ScanFile(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
        super(parentCommand, commandElement, commandChildIndex);
    }

    protected ProbeParams createProbeParams() {
        return new FilesProbeParams();
    }

    protected void updateProbeParams(ProbeParams probeParams) throws GenericDetectorException {
    }

    protected ProbeResult runProbe0(ProbesManager probesManager, ProbeParams probeParams) throws ADException {
        m_parsedFiles.clear();
        return probesManager.getFilesProbeResult((FilesProbeParams) probeParams);
    }

    /**
     * @return the root element of the XML file content, parsed on the first call for the file
     */
    public Element getParsedXMLFile(String fileName, String fileContent) throws Exception {
        Element root = m_parsedFiles.get(fileName);
        if (root == null) {
            root = XMLUtils.loadElementFromString(fileContent, true);
            m_parsedFiles.put(fileName, root);
        }
        return root;
    }

    protected CommandOutput run0(String targetHostName, String targetOSType, int instanceIndex) {
        return null;
    }

    public String getProbeMessageCode() {
        return FilesProbeParams.MSG_CODE;
    }
}
