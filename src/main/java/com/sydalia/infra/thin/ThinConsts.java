/*
 * Shared constants for the thin client: header and request parameter names, data type identifiers,
 * timeouts in milliseconds, the SSL protocol name, and relative file paths kept under var/ and
 * etc/. Paths are built by joining folder constants, and getVarFolder extends this to a subfolder
 * per slice under var/.
 */
package com.sydalia.infra.thin;

public class ThinConsts {
	public static final String HEADER_UNIQUE_ID="unique-id";
	public static final String HEADER_INSTANCE="instance";
	public static final String HEADER_INSTANCE_ID="id";
	public static final String HEADER_QUEUE_TIME="queue-time";
	public static final String HEADER_SERVER="server";
	public static final String HEADER_USER="user";
	/**
	 * The header key actually sent is "password", which does not match the constant's name.
	 */
	public static final String HEADER_CLEAR_AUTHENTICATE="password";
	public static final String HEADER_TYPE="type";
	public static final String HEADER_TYPE_VERSION="type-version";
	public static final String HEADER_NODE="node";
	public static final String HEADER_APPLICATION="application";
	public static final String HEADER_TIER="tier";
	public static final String HEADER_RECOVERED_ID="recovered-id";
	public static final String HEADER_SLICE_TIME="slice-time";
	public static final String HEADER_SLICE_SIZE="slice-size";
	public static final String HEADER_DATA_TRUNC="trunc";
	public static final String HEADER_RESTART="restart";
	public static final String HEADER_FOLDER="folder";


	public static final String TYPE_INSTALL="install";
	/**
	 * Each data type identifier begins with this prefix, so TYPE_DATA_JR is "data-jr", and every
	 * data type can be recognised by its leading "data-".
	 */
	public static final String TYPE_DATA_PREFIX="data-";
	public static final String TYPE_DATA_JR=TYPE_DATA_PREFIX+"jr";
	public static final String TYPE_DATA_SMARTLINK=TYPE_DATA_PREFIX+"smartlink";
	public static final String TYPE_DATA_ORACLE=TYPE_DATA_PREFIX+"or";
	public static final String TYPE_DATA_TEST=TYPE_DATA_PREFIX+"test";
	
	/**
	 * 1000*60*5 is 300000 ms, which is five minutes. TIMEOUT_GENERAL is 30000 ms, which is thirty
	 * seconds. Both fit easily in an int.
	 */
	public static final int TIMEOUT_INSTALL = 1000*60*5;
	public static final int TIMEOUT_GENERAL = 1000*30;
	public static final String SSL="SSLv3";
	
	public static final String FOLDER_BASE = "";
	public static final String FOLDER_VAR = "var/";
	/**
	 * Built from FOLDER_VAR, so FILE_SUPPORT is "var/support.zip" and FILE_SUPPORT_TEMP is
	 * "var/support_temp.out".
	 */
	public static final String FILE_SUPPORT = FOLDER_VAR + "support.zip";
	public static final String FILE_SUPPORT_TEMP = FOLDER_VAR + "support_temp.out";
	/**
	 * These names carry no folder prefix, unlike the support files above.
	 */
	public static final String FILE_PROPERTIES = "properties.out";
	public static final String FILE_LOG="infra.log";
	public static final String FILE_USE_SMARTLINK="use_smartlink.txt";
	public static final String FILE_SLICE_SIZE="slice_size.txt";
	public static final String FILE_REAL_NAME="real_name.txt";
	public static final String FILE_TIME_OFFSET="time_offset.txt";
	public static final String FILE_INSTANCE_ID="instance_id.txt";
	public static final String FILE_SERVER_ID="server_id.txt";
	public static final String FILE_UNIQUE_ID="unique_id.txt";

	
	public static final String FOLDER_ETC = "etc/";
	/**
	 * Each path here is under etc/. For example, FILE_STORE_LISTENER is "etc/listener.ks" and
	 * FILE_TIER is "etc/tier.txt".
	 */
	public static final String FILE_STORE_LISTENER = FOLDER_ETC+"listener.ks";
	public static final String FILE_STORE_CLIENT = FOLDER_ETC+"client.ks";
	public static final String FILE_AES = FOLDER_ETC+"key.aes";
	public static final String FILE_USER = FOLDER_ETC+"user.txt";
	public static final String FILE_HOST = FOLDER_ETC+"ssl_host.txt";
	public static final String FILE_PORT = FOLDER_ETC+"ssl_port.txt";
	public static final String FILE_TRIAL = FOLDER_ETC+"trial.txt";
	public static final String FILE_KEYSTORE_PASSWORD = FOLDER_ETC+"store.aes";
	public static final String FILE_AUTHENTICATE = FOLDER_ETC+"authenticate.aes";
	public static final String FILE_APPLICATION = FOLDER_ETC+"application.txt";
	public static final String FILE_TIER = FOLDER_ETC+"tier.txt";
	
	
	public static final String FILE_LINK = "Go to Vendor.example.URL";


	/**
	 * Parameter names use hyphens, while the file names above use underscores.
	 * PARAMETER_SLICE_SIZE has the same text as HEADER_SLICE_SIZE, "slice-size".
	 */
	public static final String PARAMETER_ERROR_CODE = "error-code";
	public static final String PARAMETER_INSTANCE_ID = "instance-id";
	public static final String PARAMETER_SERVER_ID = "server-id";
	public static final String PARAMETER_I3_TIME = "i3-time";
	public static final String PARAMETER_USE_SMARTLINK = "use-smartlink";
	public static final String PARAMETER_SLICE_SIZE = "slice-size";
	public static final String PARAMETER_ERROR_MESSAGE = "error-message";
	public static final String PARAMETER_REAL_NAME = "real-name";

	/**
	 * Adds a trailing slash so callers can append file names directly. For example, slice "s1"
	 * gives "var/s1/". The slice is not checked: null gives "var/null/" through string
	 * concatenation, and a slice containing "/" produces a nested path.
	 */
	public static String getVarFolder(String slice) {
		return FOLDER_VAR + slice + "/";
	}
}
