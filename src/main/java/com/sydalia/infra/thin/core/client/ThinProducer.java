/*
 * Reads configuration from Java system properties, or from a test Parameters set through
 * setParameters, then from files under the configured folder, and sends typed data buffers to the
 * server. The first install or sendData call runs init and lets ThinInstallerThread handle
 * installation; until it reports the instance installed, sends are dropped and each call repeats
 * init. Each send builds a ThinPackage with identity and slice headers, hands it to ThinRows
 * together with rows queued by addRowForNextSend, and passes the server answer to
 * updateFromResponse, which updates fields and their instance files.
 */
package com.sydalia.infra.thin.core.client;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.thin.ThinConsts;
import com.sydalia.infra.thin.core.ThinEncrypt;
import com.sydalia.infra.thin.core.client.log.ThinClientLoggerApi;
import com.sydalia.infra.thin.core.client.log.ThinClientLoggerInfra;
import com.sydalia.shared.communication.IpUtil;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.thin.InterfaceThinProducer;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.time.I3Time;

import java.io.File;
import java.net.Proxy;
import java.util.Random;

/**
 * tool to send data to server
 *
 */
public class ThinProducer implements InterfaceThinProducer {
	/**
	 * Shared prefix of every system property name read by this class.
	 */
	private static final String PREFIX = "PRECISE_SSL_";
	// java properties
	public static final String PROPERTY_FOLDER = PREFIX + "FOLDER";
	public static final String PROPERTY_HOST = PREFIX + "HOST";
	public static final String PROPERTY_INSTANCE = PREFIX + "INSTANCE";
	public static final String PROPERTY_APPLICATION = PREFIX + "APPLICATION";
	public static final String PROPERTY_TIER = PREFIX + "TIER";
	public static final String PROPERTY_RECOVERED_ID = PREFIX + "RECOVERED_ID";
	public static final String PROPERTY_STORE_CLIENT_PATH = PREFIX
			+ "STORE_CLIENT_PATH";
	public static final String PROPERTY_STORE_CLIENT_TYPE = PREFIX
			+ "STORE_CLIENT_TYPE";
	public static final String PROPERTY_STORE_CLIENT_CLEAR_PASSWORD = PREFIX
			+ "STORE_CLIENT_PASSWORD";
	public static final String PROPERTY_STORE_LISTENER_PATH = PREFIX
			+ "STORE_LISTENER_PATH";
	public static final String PROPERTY_STORE_LISTENER_TYPE = PREFIX
			+ "STORE_LISTENER_TYPE";
	public static final String PROPERTY_STORE_LISTENER_CLEAR_PASSWORD = PREFIX
			+ "STORE_LISTENER_PASSWORD";
	public static final String PROPERTY_MAX_ADDED_ROWS_SIZE = PREFIX
			+ "MAX_ADDED_ROWS_SIZE";
	public static final String PROPERTY_PROXY_HOST = PREFIX
			+ "PROXY_HOST";
	public static final String PROPERTY_PROXY_PORT = PREFIX
			+ "PROXY_PORT";
	public static final String PROPERTY_PROXY_PROTOCOL = PREFIX
			+ "PROXY_PROTOCOL";
	/**
	 * Cap passed to ThinRows.addRow when the max-added-rows property is unset: 1024 * 1024 =
	 * 1048576.
	 */
	public static final int MAX_ADDED_ROWS_DEFAULT = 1024 * 1024;
	/**
	 * Set only after installation is complete and instance files are loaded; while false, every
	 * install or sendData call reruns init.
	 */
	private boolean m_initDone = false;
	// init
	private String m_host;
	private int m_port;
	private String m_folder;
	private String m_instance;
	private String m_node;
	private String m_storeClientPath;
	private String m_storeClientType;
	private String m_storeClientClearPassword;
	private String m_storeListenerPath;
	private String m_storeListenerType;
	private String m_storeListenerClearPassword;
	private ThinClient m_client;
	/**
	 * When set, replaces System properties as the source for every getProperty lookup.
	 */
	private Parameters m_test = null;
	/**
	 * False until the first server response is processed; while false each package header carries
	 * restart=true.
	 */
	private boolean m_firstSendDone = false;
	/**
	 * These boxed fields stay null until loaded from instance files or received from the server;
	 * getThinPackage leaves null ones out of the header.
	 */
	private Integer m_instanceId;
	private Integer m_serverId;
	private Boolean m_useSmartlink;
	private Integer m_sliceSlize;
	private String m_realName;
	private String m_localhost;
	private String m_uniqueId;
	private ThinInstallerThread m_installer;
	private boolean m_trial;
	// trial only
	private String m_user;
	private String m_clearAuthentication;
	private String m_application;
	private String m_tier;
	private Integer m_recoveredId;
	// add row for next send
	private int m_maxAddedRowsSize;
	private String m_proxyHost;
	private Integer m_proxyPort;
	private String m_proxyProtocol;
	
	// add row calls
	
	@Override
	public void addRowForNextSend(String type, String version, String row) {
		// Rows are queued only when smartlink use is known and true; before installation finishes
		// the flag is null, so rows are dropped.
		if (m_useSmartlink == null) {
			return;
		}
		if (!m_useSmartlink) {
			return;
		}
		// Any failure, including a null argument caught by sanity, is logged as a warning and
		// never reaches the caller.
		try {
			sanity(type, version, row);
			ThinRows tr = ThinRows.getInstance(this);
			tr.addRow(type, version, row, m_maxAddedRowsSize);
		} catch (Exception e) {
			ThinClientLoggerInfra.getLogger().warn(e, "add row failed");
		}
	}

	@Override
	public void addRowForNextSend(String type, String version, byte[] row) {
		// Same gating and error handling as the String overload, for binary rows.
		if (m_useSmartlink == null) {
			return;
		}
		if (!m_useSmartlink) {
			return;
		}
		try {
			sanity(type, version, row);
			ThinRows tr = ThinRows.getInstance(this);
			tr.addRow(type, version, row, m_maxAddedRowsSize);
		} catch (Exception e) {
			ThinClientLoggerInfra.getLogger().warn(e, "add row failed");
		}
	}
	
	@Override
	public void install() {
		try {
			// Every Throwable is logged and swallowed, so callers never see setup failures.
			initIfRequired();
		} catch (Throwable e) {
			ThinClientLoggerInfra.getLogger().severe(e, "send failed");
		}
	}

	@Override
	public void sendData(String type, String version, byte[] buffer) {
		try {
			sanity(type, version, buffer);
			// False while installation is still being handled; the data is then dropped, not
			// queued.
			if (!initIfRequired()) {
				return;
			}
			ThinPackage tp = getThinPackage(buffer, buffer.length, type,
					version);

			ThinRows rtr = ThinRows.getInstance(this);

			// ThinRows receives this package and the trial flag and returns the array of packages
			// sent together in one exchange.
			ThinPackage[] packer = rtr.getPackages(tp, m_trial);

			// ThinConsts.TIMEOUT_GENERAL is the timeout for this exchange.
			Parameters answer = m_client.sendAndReceiveParameters(this, ThinConsts.TIMEOUT_GENERAL,
					packer);
			updateFromResponse(answer);

		} catch (Throwable e) {
			ThinClientLoggerInfra.getLogger().severe(e, "send failed");
		}
	}

	/**
	 * Offset is server time minus local receive time, e.g. i3-time 1000500 received at 1000000
	 * gives 500; it is cached in I3Time and saved to time_offset.txt so initIfRequired can restore
	 * it after a restart.
	 */
	public void updateCommonTime(Parameters parameters, long receivedTime)
			throws PssInternalException {
		long time = parameters.getParameterValueAsLong("i3-time", true);
		long offset = time - receivedTime;
		I3Time.updateThinOffestCache(offset);
		String fileName = m_folder + "/" + ThinConsts.getVarFolder(m_instance)
				+ "time_offset.txt";
		new EnhancedFile(fileName).createWithData(Long.toString(offset));
	}

	/**
	 * Both sanity overloads reject a null type, version or payload with an InfraException before
	 * anything is built.
	 */
	private void sanity(String type, String version, byte[] buffer)
			throws PssInternalException {
		if (type == null) {
			throw new InfraException(null, "type is null");
		}
		if (version == null) {
			throw new InfraException(null, "version is null");
		}
		if (buffer == null) {
			throw new InfraException(null, "buffer is null");
		}
	}

	private void sanity(String type, String version, String row)
			throws PssInternalException {
		if (type == null) {
			throw new InfraException(null, "type is null");
		}
		if (version == null) {
			throw new InfraException(null, "version is null");
		}
		if (row == null) {
			throw new InfraException(null, "row is null");
		}
	}

	public void setParameters(Parameters test) {
		m_test = test;
	}

	/**
	 * Each ResponseAnalyzer call gets the current value, a response key and an instance file name,
	 * and its return value replaces the field.
	 */
	public void updateFromResponse(Parameters parameters)
			throws PssInternalException {
		m_firstSendDone = true;
		ResponseAnalyzer ra = new ResponseAnalyzer(parameters, m_folder,
				m_instance);
		m_useSmartlink = ra.updateBoolean(m_useSmartlink,
				"use-smartlink", "use_smartlink.txt");
		m_sliceSlize = ra.updateInteger(m_sliceSlize,
				"slice-size", "slice_size.txt");
		m_realName = ra.update(m_realName, "real-name",
				"real_name.txt");
		m_instanceId = ra.updateInteger(m_instanceId,
				"instance-id", "instance_id.txt");
		m_serverId = ra.updateInteger(m_serverId, "server-id",
				"server_id.txt");
	}

	/**
	 * Returns true only once the instance is installed and its files are loaded. Until then init
	 * runs again on each call and builds a new ThinClient; the ThinInstallerThread is created once
	 * and reused.
	 */
	private boolean initIfRequired() throws PssInternalException {
		if (m_initDone) {
			return true;
		}
		init();
		if (m_installer == null) {
			m_installer = new ThinInstallerThread(this);
		}
		// True means installation is still being handled, so the caller must not send yet.
		if (m_installer.handleInstallation()) {
			return false;
		}
		// instance is installed
		m_instanceId = loadInstanceFileAsInt("instance_id.txt");
		m_serverId = loadInstanceFileAsInt("server_id.txt");
		m_useSmartlink = loadInstanceFileAsBoolean("use_smartlink.txt");
		m_sliceSlize = loadInstanceFileAsInt("slice_size.txt");
		m_realName = loadInstanceFile("real_name.txt");
		long offset = loadInstanceFileAsLong("time_offset.txt");
		I3Time.updateThinOffestCache(offset);
		m_initDone = true;
		return true;
	}

	public ThinInstallerThread getInstaller() {
		return m_installer;
	}

	/**
	 * Order matters: folder and instance must come first because the logger, the JVM info file and
	 * the store defaults use them, and store passwords must be settled by loadSettingsFiles before
	 * ThinClient is built with them.
	 */
	public void init() throws PssInternalException {
		// load relevant entities from java properties
		loadPropertiesGeneral();
		// store properties
		saveProperties();
		loadPropertiesStores();
		ThinClientLoggerInfra.getLogger().fine("properties loaded");
		// verify store files exist
		checkFile(m_storeClientPath, true);
		checkFile(m_storeListenerPath, true);
		// load relevant entities from files
		loadSettingsFiles();
		// PROPERTY_HOST overrides the host name; otherwise the local name is looked up.
		if (m_localhost == null) {
			m_localhost = IpUtil.getLocalHostName();
		}
		m_client = new ThinClient(m_host, m_port, m_folder, m_storeClientPath,
				m_storeClientClearPassword, m_storeClientType,
				m_storeListenerPath, m_storeListenerClearPassword,
				m_storeListenerType, m_proxyHost, m_proxyPort, m_proxyProtocol);
	}

	// informative file with jvm data
	private void saveProperties() throws PssInternalException {
		// Written to properties.out in the instance var folder; this class never reads it back.
		StringBuilder res = new StringBuilder();
		ThinSupport.addJvmData(res);
		String fileName = m_folder + "/" + ThinConsts.getVarFolder(m_instance)
				+ "properties.out";
		new EnhancedFile(fileName).createWithData(res.toString());
	}

	private void loadPropertiesGeneral() throws PssInternalException {
		// folder is mandatory
		m_folder = getProperty(PROPERTY_FOLDER, true);
		m_instance = getProperty(PROPERTY_INSTANCE, true);
		ThinClientLoggerApi.setFolder(m_folder, m_instance);
		ThinClientLoggerInfra.getLogger().fine("logger loaded");
		m_localhost = getProperty(PROPERTY_HOST, false);
		m_application = getProperty(PROPERTY_APPLICATION, false);
		m_tier = getProperty(PROPERTY_TIER, false);
		m_recoveredId = getPropertyInteger(PROPERTY_RECOVERED_ID, false);
		// A missing value falls back to MAX_ADDED_ROWS_DEFAULT; a non-numeric value throws
		// NumberFormatException from new Integer.
		m_maxAddedRowsSize = getPropertyInteger(PROPERTY_MAX_ADDED_ROWS_SIZE,
				MAX_ADDED_ROWS_DEFAULT);
		m_proxyHost = getProperty(PROPERTY_PROXY_HOST, false);
		m_proxyPort = getPropertyInteger(PROPERTY_PROXY_PORT, false);
		// Defaults to the name of Proxy.Type.SOCKS, which is "SOCKS".
		m_proxyProtocol = getProperty(PROPERTY_PROXY_PROTOCOL, Proxy.Type.SOCKS.toString());
	}

	private void loadPropertiesStores() throws PssInternalException {
		// Store paths default to files under folder/etc and types to JKS; passwords left unset
		// here are filled in by loadSettingsFiles.
		String defaultPath = m_folder + "/" + "etc/" + "client.ks";
		m_storeClientPath = getProperty(PROPERTY_STORE_CLIENT_PATH, defaultPath);
		m_storeClientType = getProperty(PROPERTY_STORE_CLIENT_TYPE, "JKS");
		m_storeClientClearPassword = getProperty(
				PROPERTY_STORE_CLIENT_CLEAR_PASSWORD, false);
		defaultPath = m_folder + "/" + "etc/" + "listener.ks";
		m_storeListenerPath = getProperty(PROPERTY_STORE_LISTENER_PATH,
				defaultPath);
		m_storeListenerType = getProperty(PROPERTY_STORE_LISTENER_TYPE, "JKS");
		m_storeListenerClearPassword = getProperty(
				PROPERTY_STORE_LISTENER_CLEAR_PASSWORD, false);
	}

	/**
	 * Null when the property is absent and not mandatory.
	 */
	private Integer getPropertyInteger(String key, boolean mandatory)
			throws PssInternalException {
		String value = getProperty(key, mandatory);
		if (value == null) {
			return null;
		}
		return new Integer(value);
	}

	private int getPropertyInteger(String key, int defaultValue)
			throws PssInternalException {
		Integer result = getPropertyInteger(key, false);
		if (result == null) {
			return defaultValue;
		}
		return result;
	}

	private String getProperty(String key, boolean mandatory)
			throws PssInternalException {
		// With test parameters set, System properties are not consulted at all.
		if (m_test != null) {
			return m_test.getParameterValue(key, mandatory);
		}
		String value = System.getProperty(key);
		if (mandatory && (value == null)) {
			throw new InfraException(null, "property " + key
					+ " must be configured");
		}
		return value;
	}

	private String getProperty(String key, String defaultValue)
			throws PssInternalException {
		if (m_test != null) {
			return m_test.getParameterValueWithDefault(key, defaultValue);
		}
		String value = System.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	private void loadSettingsFiles() throws PssInternalException {
		// Host, port and trial files are mandatory; the port must parse as an int, and trial is
		// true only for the text true, ignoring case.
		m_host = loadFile("etc/ssl_host.txt", true, true);
		String portText = loadFile("etc/ssl_port.txt", true, true);
		m_port = Integer.parseInt(portText);
		String trialStr = loadFile("etc/trial.txt", true, true);
		m_trial = Boolean.parseBoolean(trialStr);
		String fileName = m_folder + "/" + "etc/" + "key.aes";
		// key.aes must exist before ThinEncrypt is created; that object decrypts the store
		// password and, in trial mode, the authentication.
		checkFile(fileName, true);
		ThinEncrypt encrypt = new ThinEncrypt(fileName);
		// A listener password from properties wins; otherwise it is decrypted from etc/store.aes,
		// read untrimmed. A client password left unset falls back to the listener password.
		if (m_storeListenerClearPassword == null) {
			String data = loadFile("etc/store.aes", true, false);
			m_storeListenerClearPassword = encrypt.decrypt(data);
		}
		if (m_storeClientClearPassword == null) {
			m_storeClientClearPassword = m_storeListenerClearPassword;
		}
		loadUniqueId();
		if (m_trial) {
			loadSettingsFilesTrial(encrypt);
		} else {
			loadSettingsFilesStandard();
		}
	}

	private void loadUniqueId() throws PssInternalException {
		// generated and saved if the file is missing
		String fileName = ThinConsts.getVarFolder(m_instance) + "unique_id.txt";
		// Optional: the relative path goes to loadFile, which adds the folder itself, while the
		// save below adds the folder explicitly. A generated id is current millis, an underscore
		// and the absolute value of a random long, e.g. 12345_678.
		m_uniqueId = loadFile(fileName, false, true);
		if (m_uniqueId != null) {
			return;
		}
		m_uniqueId = System.currentTimeMillis() + "_"
				+ Math.abs(new Random().nextLong());
		String toSaveUniqueId = m_uniqueId;
		fileName = m_folder + "/" + fileName;
		new EnhancedFile(fileName).createWithData(toSaveUniqueId);
	}

	private void loadSettingsFilesStandard() throws PssInternalException {
		// tier & application is optional
		if (m_application == null) {
			// Values from properties take priority over these files.
			m_application = loadFile("etc/application.txt", false, true);
		}
		if (m_tier == null) {
			m_tier = loadFile("etc/tier.txt", false, true);
		}
	}

	/**
	 * Trial mode requires the user and authenticate files; the authentication text is decrypted
	 * with the same key as the store password and sent in every package header.
	 */
	private void loadSettingsFilesTrial(ThinEncrypt encrypt)
			throws PssInternalException {
		// user is mandatory
		m_user = loadFile("etc/user.txt", true, true);
		// password is mandatory
		String authenticate = loadFile("etc/authenticate.aes", true, false);
		// decrypt password
		m_clearAuthentication = encrypt.decrypt(authenticate);
		ThinClientLoggerInfra.getLogger().fine("authenticate loaded");
	}

	private boolean loadInstanceFileAsBoolean(String name)
			throws PssInternalException {
		return Boolean.parseBoolean(loadInstanceFile(name));
	}

	private int loadInstanceFileAsInt(String name) throws PssInternalException {
		return Integer.parseInt(loadInstanceFile(name));
	}

	private long loadInstanceFileAsLong(String name) throws PssInternalException {
		return Long.parseLong(loadInstanceFile(name));
	}

	/**
	 * Instance files sit in the per-instance var folder under m_folder, and each is mandatory and
	 * trimmed.
	 */
	private String loadInstanceFile(String name) throws PssInternalException {
		String fileName = ThinConsts.getVarFolder(m_instance) + name;
		return loadFile(fileName, true, true);
	}

	/**
	 * fileName is relative to m_folder. Null is returned only for a missing optional file; a
	 * missing mandatory file or an unreadable file throws. Content is logged at fine level.
	 */
	private String loadFile(String fileName, boolean mandatory, boolean trim)
			throws PssInternalException {
		fileName = m_folder + "/" + fileName;
		ThinClientLoggerInfra.getLogger().fine(
				"loading file (" + fileName + ")");
		if (!checkFile(fileName, mandatory)) {
			return null;
		} else {
			String data = new EnhancedFile(fileName).getAllData();
			if (trim) {
				data = data.trim();
			}
			ThinClientLoggerInfra.getLogger().fine("data is (" + data + ")");
			return data;
		}
	}

	/**
	 * False only for a missing optional file; a present but unreadable file throws even when
	 * optional.
	 */
	private boolean checkFile(String fileName, boolean mandatory)
			throws PssInternalException {
		File file = new File(fileName);
		if (!file.exists()) {
			if (!mandatory) {
				return false;
			}
			throw new InfraException(null, "file " + fileName + " is missing");
		} else if (!file.canRead()) {
			throw new InfraException(null, "file " + fileName
					+ " cannot be read, check permissions");
		}
		return true;
	}

	// package stuff
	public ThinPackage getThinPackage(byte[] sendBuffer, int dataSizeForSend,
			String type, String version) throws Exception {
		// Identity keys are always set; id only once known; user and password in trial mode,
		// otherwise application, tier and recovered id when present; restart until the first
		// response; slice-size once known.
		ThinPackage tp = new ThinPackage(sendBuffer, dataSizeForSend);
		tp.addHeaderData("folder", new File(m_folder)
				.getAbsolutePath());
		tp.addHeaderData("server", m_localhost);
		tp.addHeaderData("instance", m_instance);
		tp.addHeaderData("unique-id", m_uniqueId);
		if (m_instanceId != null) {
			tp.addHeaderData("id", m_instanceId);
		}
		if (m_trial) {
			tp.addHeaderData("user", m_user);
			tp.addHeaderData("password", m_clearAuthentication);
		} else {
			if (m_application != null) {
				tp.addHeaderData("application", m_application);
			}
			if (m_tier != null) {
				tp.addHeaderData("tier", m_tier);
			}
			if (m_recoveredId != null) {
				tp.addHeaderData("recovered-id", m_recoveredId);
			}
		}
		tp.addHeaderData("slice-time", getSliceTime());
		tp.addHeaderData("type", type);
		tp.addHeaderData("type-version", version);
		if (m_node != null) {
			tp.addHeaderData("node", m_node);
		}
		if (!m_firstSendDone) {
			tp.addHeaderData("restart", true);
		}
		if (m_sliceSlize != null) {
			tp.addHeaderData("slice-size", m_sliceSlize);
		}
		return tp;
	}

	/**
	 * Slice length defaults to 30 seconds and is turned into milliseconds, e.g. 30 becomes 30000;
	 * one slice length is subtracted from the current time before EnhancedTime.getSliceTime is
	 * applied.
	 */
	private long getSliceTime() {
		int sliceSize = 30;
		if (m_sliceSlize != null) {
			sliceSize = m_sliceSlize;
		}
		sliceSize = sliceSize * 1000;
		long nowMs = I3Time.getTime() - sliceSize;
		EnhancedTime et = new EnhancedTime(nowMs);
		return et.getSliceTime(sliceSize);
	}

	// getters
	public String getFolder() {
		return m_folder;
	}

	public String getInstance() {
		return m_instance;
	}

	public ThinClient getClient() {
		return m_client;
	}

	@Override
	public Integer getInstanceId() {
		return m_instanceId;
	}

	@Override
	public Integer getServerId() {
		return m_serverId;
	}

	@Override
	public Boolean getUseSmartlink() {
		return m_useSmartlink;
	}

	@Override
	public Integer getSliceSize() {
		return m_sliceSlize;
	}

	@Override
	public String getInstanceRealName() {
		return m_realName;
	}

	@Override
	public boolean isTrial(){
		return m_trial;
	}
}
