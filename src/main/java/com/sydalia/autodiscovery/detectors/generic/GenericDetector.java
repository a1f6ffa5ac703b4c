/*
 * Runs a detector described by an XML file chosen from its message code and target OS type,
 * falling back to a shared "all" file. Parsed root elements sit in a static LRU cache shared by
 * all instances, and a synchronized method serialises reads and fills. The "flows" child of the
 * root becomes a single command tree, and detect0 first points the Context at the target host and
 * primary keys, then runs that tree and copies the Context's results into the DetectorResponse.
 * Any failure while running is rethrown as an ADException that carries the input.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.AbstractHostDetector;
import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.detectors.JavaDetectorEntry;
import com.sydalia.autodiscovery.detectors.ProcessFilter;
import com.sydalia.autodiscovery.detectors.RegistryFilter;
import com.sydalia.autodiscovery.detectors.ServicesFilter;
import com.sydalia.autodiscovery.session.ADTransportSession;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.LRUCache;
import com.sydalia.autodiscovery.shared.util.XMLReadSerializable;
import com.sydalia.autodiscovery.shared.util.XMLUtils;
import com.sydalia.shared.logger.Level;

import java.io.File;
import java.util.Map;

import org.jdom.Element;

public class GenericDetector extends AbstractHostDetector implements XMLReadSerializable{
	// the key is the registry file name of the generic detector (the OS type is part of the file name).
	static private Map<String,Element> m_genericFilesCache; 
	private static final String FLOWS = "flows";
	/**
	 * One flow per detector: m_commands is sized by this and only index 0 is filled.
	 */
	private static final int MAX_FLOWS = 1;
	/**
	 * File existence is checked under this folder, but the name handed on uses REGISTRY_FOLDER and
	 * has no ".xml" suffix.
	 */
	private static final String GENERIC_DETECTORS_FOLDER = "products/i3fp/registry/products/auto-discovery/detectors/generic/";
	private static final String REGISTRY_FOLDER = "detectors/generic/";
	private static final String XML_SUFFIX = ".xml";

	static {
		// creating cache of parsed generic detector files
		int LRUSize = ADConfig.getADConfig().getGenericElementCacheSize();
		// The cache size comes from ADConfig once, when the class loads.
		m_genericFilesCache = new LRUCache<String,Element>(LRUSize);
	}
	private AbstractCommand[] m_commands;
	private Context m_context = new Context();

	public GenericDetector(JavaDetectorEntry entry)
	throws ADException {
		this(entry, null);
	}

	/**
	 * The root element is loaded before init; a GenericDetectorException raised while building
	 * commands is wrapped in an ADException.
	 */
	public GenericDetector(JavaDetectorEntry entry, ADTransportSession transportSession) throws ADException {
		super(entry, transportSession);

		Element rootElement = getGenericFileRootElement(entry.getMessageCode(), entry.getTargetOSType());
		try {
			init(rootElement);
		}catch (GenericDetectorException e){
			throw new ADException("1005118",new Object[]{},11,e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void init(Element rootElement)
	throws GenericDetectorException {

		// initContext later casts this command to Flows, so the factory must build a Flows for the
		// flows element.
		Element flowsElement = rootElement.getChild(FLOWS);
		m_commands = new AbstractCommand[MAX_FLOWS];
		m_commands[0] = AbstractCommandFactory.getCommand(null, flowsElement);

	}

	/**
	 * For message code M and OS type T this checks M_T.xml, then M_all.xml, in the generic folder
	 * and returns "detectors/generic/M_T" or "detectors/generic/M_all"; it returns null when
	 * neither file exists.
	 */
	private String getGenericXMLFileName(String messageCode, String osType) {
		File file;
		// try messageCode_osType.xml
		String genericFileName = messageCode + "_" + osType;
		String fullFileName = GENERIC_DETECTORS_FOLDER + genericFileName + XML_SUFFIX;
		ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "trying to load generic file " + fullFileName, null);
		file = new File(fullFileName);
		if(!file.exists()) {
			// try messageCode_all.xml
			genericFileName = messageCode + "_" + "all";
			ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "couldn't find " + fullFileName + ". Trying " + GENERIC_DETECTORS_FOLDER + genericFileName + XML_SUFFIX, null);
			fullFileName = GENERIC_DETECTORS_FOLDER + genericFileName + XML_SUFFIX;
			file = new File(fullFileName);
			if(!file.exists()) {
				genericFileName = null;
			}
		}
		if (genericFileName != null) {
			// replace the base folder with "detectors/generic"
			genericFileName = REGISTRY_FOLDER + genericFileName;
		}

		ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "final file name " + genericFileName, null);

		return genericFileName;
	}

	@Override
	protected DetectorResponse detect0(String input, DetectorResponse response) throws ADException {
		try {
			// The context is set up on every run, so the host name and primary keys reflect the
			// current target.
			initContext(input);
			for (int i = 0; i < m_commands.length; i++) {
				m_commands[i].execute(m_context, m_probesManager);
				m_context.updateDetectorResponse(response);
			}
			return response;
		}
		catch (Throwable t) {
			// Any Throwable, including runtime errors from commands, is wrapped with the input in
			// the message.
			throw new ADException("Failed to run generic detector with input "+input, 12, t);
		}
	}
	
	/**
	 * Must run before the commands execute, since instance lookups in Context are keyed by the
	 * target host name.
	 */
	private void initContext(String input) {
		m_context.updateDetectorParams(this.m_targetHostName,input);
		Flows flows = (Flows) m_commands[0];
		Map<String, String[]> instancesPrimaryKeys = flows.getInstancesPrimaryKeys();
		m_context.setInstancesPrimaryKeys(instancesPrimaryKeys);
	}

	/**
	 * The generic detector supplies no remote process, registry or services filter.
	 */
	@Override
	public ProcessFilter getRemoteProcessFilter() {
	    return null;
	    
	}

	@Override
	public RegistryFilter getRemoteRegistryFilter() {
		return null;
	}

	@Override
	public ServicesFilter getRemoteServicesFilter() {
		return null;
	}

	@Override
	public Object clone() {
		// Builds a fresh detector from the same entry without a transport session; the result
		// stays null if that constructor throws ADException.
		GenericDetector detector=null;
		try {
			detector = new GenericDetector(getJavaDetectorEntry());
		} catch (ADException e) {}

		return detector;
	}

	/**
	 * Throws ADException when no file matches, or when loading or parsing the matched file fails.
	 */
	private Element getGenericFileRootElement(String messageCode, String osType) throws ADException {
		Element rootElement = null;
		String genericFileXMLName = getGenericXMLFileName(messageCode, osType);
		if (genericFileXMLName == null) {
			// could not deduce a generic xml file for this detector
			throw new ADException("1005117", new Object[]{messageCode,osType}, 11, null);
		}
		try {
			rootElement = getGenericFileElement(genericFileXMLName);
		} catch (Exception e) {
			throw new ADException("1005116", new Object[]{genericFileXMLName}, 11, e);
		}
		return rootElement;
	}

	/**
	 * Keyed by the registry-relative name without suffix; a miss parses the file through XMLUtils
	 * and stores the root for later detectors.
	 */
	private synchronized static Element getGenericFileElement(String rootElementName) throws Exception {
		Element element = m_genericFilesCache.get(rootElementName);
		if (element == null) {
			element = XMLUtils.getConfigXMLRootElement(rootElementName);
			m_genericFilesCache.put(rootElementName, element);
		}
		return element;
	}

}
