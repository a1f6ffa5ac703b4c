package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.parsers.LocalDetectorResponseParser;
import com.sydalia.autodiscovery.session.ADTransportSession;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.Env;
import com.sydalia.autodiscovery.shared.util.ReflectionUtils;
import com.sydalia.autodiscovery.shared.util.XMLReadSerializable;
import com.sydalia.autodiscovery.shared.util.XMLUtils;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Shared registry of detector entries loaded from the detectors configuration. Entries are keyed
 * by message code plus lower-cased OS type. Java detectors and local detector parsers are kept in
 * separate maps, so the same key can exist in both.
 */
public class DetectorsFactory implements XMLReadSerializable {
    private static volatile DetectorsFactory m_detectorsFactory = null;
    private static final String DETECTORS_CONFIGURATION_FILE = "detectorsConfiguration";
    private static final String DETECTORS_CONFIGURATION_FILE_TEST = "testDetectorsConfiguration";

    private Map<String, DetectorEntry> m_javaDetectorsMap = new HashMap<String, DetectorEntry>();
    private Map<String, DetectorEntry> m_localDetectorsMap = new HashMap<String, DetectorEntry>();

    private static final String JAVA_DETECTORS = "javaDetectors";
    private static final String DETECTOR = "detector";
    private static final String LOCAL_DETECTORS = "localDetectors";

    static {
        // Initializes the detectors factory with the correct available detectors
        try {
            // The instance is assigned before init runs. If loading throws, the catch resets it to
            // null, so getDetectorsFactory reports failure instead of returning an instance whose
            // load did not finish.
            m_detectorsFactory = new DetectorsFactory();
            Element detectorsRootElement = null;
            String detectorConfig;
            if (Env.isTestMode())
            	detectorConfig = DETECTORS_CONFIGURATION_FILE_TEST;
            else
            	detectorConfig = DETECTORS_CONFIGURATION_FILE;
            detectorsRootElement = XMLUtils.getConfigXMLRootElement(detectorConfig);
            ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "loaded detectors configuration file " + detectorConfig + ": " +
                    detectorsRootElement, null);

            m_detectorsFactory.init(detectorsRootElement);
        } catch (Exception e) {
            // the detectors couldn`t be loaded from the configuration file;
            // log the error and leave the factory unset
            m_detectorsFactory = null;
            ADLogger.focalLogger.log(Level.SEVERE, "1005005", new Object[] {DETECTORS_CONFIGURATION_FILE,
                    "Error loading the file from I3, or the FileSystem"}, e);
        }

    }

    /**
     * Return the shared instance of the Detectors Factory.
     * 
     * @return DetectorsFactory the instance of this factory;
     * @throws ADException
     *             if the DetectorsFactory could not be initialized.
     */
    public static DetectorsFactory getDetectorsFactory() throws ADException {
        // Null means the last load (static or reInitialize) failed; callers get an ADException
        // rather than null.
        if (m_detectorsFactory == null)
            throw new ADException("1005110", null, 1, null);

        return m_detectorsFactory;
    }

    /**
     * Initialize the DetectorsFactory instance, by setting it`s entries.
     * 
     * @param element
     *            the Element object which was loaded from an xml file. This configure the detectors.
     * @see com.sydalia.autodiscovery.shared.util.XMLReadSerializable#init(org.jdom.Element)
     */
    @Override
    public void init(Element element) throws ADException {
        Element detectors = element.getChild(JAVA_DETECTORS);
        // the "detectors" element is used by ADT as a "holder" for all the
        // detectors.
        // it's used since JDOM does not enable you to read global types in the
        // xml file.
        ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "loaded " + JAVA_DETECTORS + " sub element:" + detectors, null);
        List<Element> detectorsList = XMLUtility.getChildren(detectors, DETECTOR);
        ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "loaded " + DETECTOR + " sub elements:" + detectorsList, null);
        DetectorEntry detectorEntry;
        //add java detectors
        for (int i = 0; i < detectorsList.size(); i++) {
            detectorEntry = new JavaDetectorEntry(detectorsList.get(i));
            loadDetectorEntryToMap(m_javaDetectorsMap, detectorEntry);
        }

        ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "after adding java detectors. Detectors Map:" + m_javaDetectorsMap, null);

        //add local detectors
        detectors = element.getChild(LOCAL_DETECTORS);
        detectorsList = XMLUtility.getChildren(detectors, DETECTOR);
        for (int i = 0; i < detectorsList.size(); i++) {
            detectorEntry = new LocalDetectorEntry(detectorsList.get(i));
            loadDetectorEntryToMap(m_localDetectorsMap, detectorEntry);
        }

        ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "after adding local detectors. Detectors Map:" + m_localDetectorsMap, null);
    }

    /**
     * An entry whose OS type is "all" (any case) is stored twice, under the windows and unix keys.
     * Example: code 100 with "all" gives keys "100_windows" and "100_unix". A later entry with the
     * same key replaces an earlier one.
     */
    private void loadDetectorEntryToMap(Map<String, DetectorEntry> detectorsEntries, DetectorEntry detectorEntry) throws ADException {
        String key = null;
        if (detectorEntry.getTargetOSType().equalsIgnoreCase("all")) {
            // create 2 entries (windows/unix) with the same values.
            detectorEntry.setTargetOSType("windows");
            key = getKey(detectorEntry.getMessageCode(), "windows");
            detectorsEntries.put(key, detectorEntry);
            try {
                // Without the clone both keys would share one object, and setting "unix" would
                // also change the windows entry.
                detectorEntry = (DetectorEntry) detectorEntry.clone();
            } catch (CloneNotSupportedException e) {
                throw new ADException("Unable to clone detector entry", 11);
            }
            detectorEntry.setTargetOSType("unix");
            key = getKey(detectorEntry.getMessageCode(), "unix");
            detectorsEntries.put(key, detectorEntry);
        } else {
            key = getKey(detectorEntry.getMessageCode(), detectorEntry.getTargetOSType());
            detectorsEntries.put(key, detectorEntry);
        }

    }

    /**
     * Returns the matching detector for the param object, based on the message code and targetOSType supplied
     * 
     * @param msgCode
     *            the MessageCode of the requested java Detector, cannot be null
     * @param targetOSType
     *            the target Operation System Type of this requested java Detector, may be null
     * @return the found Detector, or null if not found
     * @throws ADException
     *             if an error occurs while creating/obtaining the java detector for this call
     */
    public Detector getJavaDetector(String msgCode, String targetOSType) throws ADException {
        return getJavaDetector(msgCode, targetOSType, null);
    }

    /**
     * Returns the matching detector for the param object, based on the message code and targetOSType supplied
     * 
     * @param msgCode
     *            the MessageCode of the requested java Detector, cannot be null
     * @param targetOSType
     *            the target Operation System Type of this requested java Detector, may be null
     * @return the found Detector, or null if not found
     * @throws ADException
     *             if an error occurs while creating/obtaining the java detector for this call
     */
    public Detector getJavaDetector(String msgCode, String targetOSType, ADTransportSession transportSession) throws ADException {
        // A null OS type gives the key "code_", which matches only entries loaded with an empty OS
        // type.
        String key = getKey(msgCode, targetOSType);
        Detector detector = null;
        JavaDetectorEntry javaDetectorEntry = (JavaDetectorEntry) m_javaDetectorsMap.get(key);
        try {
            if (javaDetectorEntry != null) {
                long startTime = System.currentTimeMillis();
                // Locking on the entry ensures only one detector prototype is created per entry
                // under concurrent lookups; the prototype is cached on the entry for all later
                // calls.
                synchronized (javaDetectorEntry) {
                    detector = javaDetectorEntry.getDetector();
                    if (detector == null) {
                        // The transport session of the first caller is the one passed to the
                        // prototype's constructor; later callers reuse that prototype whatever
                        // session they pass.
                        detector = createJavaDetectorObject(javaDetectorEntry, transportSession);
                        javaDetectorEntry.setDetector(detector);
                    }
                }
                // Callers always get a clone, never the cached prototype itself.
                detector = (Detector) detector.clone();
                // The measured time includes waiting for the lock and, on first use, building the
                // prototype.
                ADLogger.performanceLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Creating detector for msgcode:" + msgCode + " on target host:"
                        + targetOSType + " total time is: " + (System.currentTimeMillis() - startTime) + " milliseconds", null);
            }
        } catch (ADException e) {
            // Only reached after an entry was found, so the entry is not null here.
            ADLogger.focalLogger.log(Level.WARNING, "1005112", new Object[] {javaDetectorEntry.getClassName()}, e);
            throw e;
        }
        return detector;
    }

    /**
     * Returns the matching LocalDetectorEntry for the msgCode and targetOSType supplied
     * 
     * @param msgCode
     *            the MessageCode of the requested local detector, cannot be null
     * @param osType
     *            the target Operation System Type of this requested local detector, may be null
     * @return the found LocalDetectorEntry, or null if not found
     */
    public LocalDetectorEntry getLocalDetectorEntry(String msgCode, String osType) {
        String key = getKey(msgCode, osType);
        return (LocalDetectorEntry) m_localDetectorsMap.get(key);
    }

    /**
     * verifies if there`s a java detector that matches the arguments.
     * 
     * @param msgCode
     *            the detector`s message code, cannot be null.
     * @param targetOSType
     *            the detector`s OS type, may be null
     * @return true if this DetectorsFactory contains a java detector that matches the arguments, false otherwise
     */
    public boolean hasJavaDetector(String msgCode, String targetOSType) {
        String key = getKey(msgCode, targetOSType);
        return m_javaDetectorsMap.containsKey(key);
    }

    /**
     * Returns the LocalDetectorResponseParser for the supplied msgCode and targetOSType.
     * 
     * @param msgCode
     *            the message code associated with this LocalDetector
     * @param targetOSType
     *            the OS type associated with this local detector
     * @return the LocalDetectorResponseParser object that goes with this detector, or null if not found.
     */
    public LocalDetectorResponseParser getLocalDetectorParser(String msgCode, String targetOSType) throws ADException {
        String key = getKey(msgCode, targetOSType);
        LocalDetectorResponseParser parser = null;
        DetectorEntry detectorEntry = m_localDetectorsMap.get(key);
        if (detectorEntry != null) {
            String parserClassName = detectorEntry.getClassName();
            try {
                parser = (LocalDetectorResponseParser) ReflectionUtils.createObject(parserClassName, null, null);
            } catch (Exception e) {
                // Only the message and cause of the reflection failure are kept. A new parser is
                // created on every call; unlike java detectors, nothing is cached.
                throw new ADException(e.getMessage(), 16, e.getCause());
            }
        }
        return parser;
    }

    /**
     * Key form is message code, underscore, lower-cased OS type. Example: ("1234", "Windows")
     * gives "1234_windows"; a null OS type gives "1234_". OS types match case-insensitively,
     * message codes do not.
     */
    private String getKey(String msgCode, String targetOSType) {
        String osType = (targetOSType != null) ? EnhancedString.lower(targetOSType) : "";
        return msgCode + "_" + osType;
    }

    private Detector createJavaDetectorObject(JavaDetectorEntry entry, ADTransportSession transportSession) throws ADException {
        Class<?>[] constructorArgsType;
        Object[] propertiesArgs;
        // The detector class must declare the matching constructor: (JavaDetectorEntry) without a
        // session, or (JavaDetectorEntry, ADTransportSession) with one.
        if (transportSession == null) {
            constructorArgsType = new Class[] {JavaDetectorEntry.class};
            propertiesArgs = new Object[] {entry};
        } else {
            constructorArgsType = new Class[] {JavaDetectorEntry.class, ADTransportSession.class};
            propertiesArgs = new Object[] {entry, transportSession};
        }
        try {
            return (Detector) ReflectionUtils.createObject(entry.getClassName(), constructorArgsType, propertiesArgs);
        } catch (Exception e) {
            throw new ADException(e.getCause().getMessage(), 11, e.getCause());
        }
    }

    /**
     * Returns the matching java DetectorEntry for the msgCode and targetOSType supplied
     * 
     * @param msgCode
     *            the MessageCode of the requested java Detector, cannot be null
     * @param targetOSType
     *            the target Operation System Type of this requested java Detector, may be null
     * @return the found DetectorEntry, or null if not found
     */
    public DetectorEntry getDetectorEntry(String msgCode, String targetOSType) {
        // Returns the stored entry itself, so changes to it affect later lookups and the cached
        // detector.
        String key = getKey(msgCode, targetOSType);
        return m_javaDetectorsMap.get(key);
    }

    /**
     * Reloads the detectors configuration and replaces the shared factory instance.
     */
    public static void reInitialize() {
        try {
            // Same loading steps as the static initializer, without the FINER log line; the new
            // factory is published only once fully loaded. On failure the shared factory becomes
            // null and getDetectorsFactory throws until a later reload succeeds.
            DetectorsFactory factory = new DetectorsFactory();
            Element detectorsRootElement = null;
            String detectorConfig;
            if (Env.isTestMode())
            	detectorConfig = DETECTORS_CONFIGURATION_FILE_TEST;
            else
            	detectorConfig = DETECTORS_CONFIGURATION_FILE;
            detectorsRootElement = XMLUtils.getConfigXMLRootElement(detectorConfig);
            factory.init(detectorsRootElement);
            m_detectorsFactory = factory;
        } catch (Exception e) {
            // the detectors couldn`t be loaded from the configuration file;
            // log the error and leave the factory unset
            m_detectorsFactory = null;
            ADLogger.focalLogger.log(Level.SEVERE, "1005005", new Object[] {DETECTORS_CONFIGURATION_FILE,
                    "Error loading the file from I3, or the FileSystem"}, e);
        }
    }
}
