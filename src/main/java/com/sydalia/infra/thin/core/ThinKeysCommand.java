/*
 * Generates the TLS key stores with keytool, which runs in a separate process. "server" creates an
 * RSA key pair in the listener store, exports its certificate to server.cer, and imports that
 * certificate into the clients store. "client" does three things under the given folder. It
 * creates a key pair for that client. It adds server.cer to the client's listener store. Unless
 * the registry settings report a trial, it also exports the client certificate and imports it into
 * the server's clients store, under the folder's last name element. Client creation reads
 * server.cer, so the server step has to run first in the same working directory.
 */
package com.sydalia.infra.thin.core;

import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.communication.IpUtil;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the listener and client key stores by running the JDK keytool launcher of the running JRE;
 * ThinKeysCreator starts this class as a child process and treats output containing "keytool
 * error" as failure.
 */
public class ThinKeysCommand {

	/**
	 * main compares its first argument against these values, and ThinKeysCreator appends them to
	 * the command line it runs.
	 */
	public static final String ARG_SERVER = "server";
	public static final String ARG_CLIENT = "client";
	
	public static final String SERVER_STORE_TYPE = "JKS";
	/**
	 * These paths are relative to the working directory of the process, so the stores end up
	 * wherever the process was started.
	 */
	public static final String SERVER_STORE_LISTENER = "./infra/thin/server_listener.ks";
	public static final String SERVER_STORE_CLIENTS = "./infra/thin/server_clients.ks";
	public static final String SERVER_PASSWORD = "<SERVER_KEYSTORE_PASSWORD>";
	
	private static final String SERVER_ALIAS = "server";
	/**
	 * createServer writes this file and createClient reads it, so both have to run from the same
	 * working directory.
	 */
	private static final String SERVER_CERTIFICATE = "./infra/thin/server.cer";
	/**
	 * The same alias names the server certificate inside the clients store and the key pair inside
	 * each client store.
	 */
	private static final String CLIENT_ALIAS = "alias";
	
	private int KEY_SIZE = 2048;
	/**
	 * 3650 days is about ten years of validity for every generated certificate.
	 */
	private int VALID_DAYS = 3650;
	
	private void createServer() throws PssInternalException {
		
		String hostName = IpUtil.getLocalHostName();
		
		// Every distinguished name attribute repeats the local host name.
		String dname = "CN="+hostName+", OU="+hostName+", O="+
				hostName+", L="+hostName+",S="+hostName+", C="+hostName;
		
		// The order matters: the key pair must exist before it can be exported, and the exported
		// file must exist before it can be imported.
		runKeyTool(new String[] {
				"-genkey", "-alias", SERVER_ALIAS, "-keyalg", "RSA",
				"-keystore", SERVER_STORE_LISTENER, "-keypass", SERVER_PASSWORD, "-storepass", SERVER_PASSWORD, "-keysize",
				String.valueOf(KEY_SIZE), "-dname", dname, "-validity", String.valueOf(VALID_DAYS) });

		runKeyTool(new String[] {
				"-export", "-alias", SERVER_ALIAS, "-keystore", SERVER_STORE_LISTENER, "-file", SERVER_CERTIFICATE,
				"-keypass", SERVER_PASSWORD, "-storepass", SERVER_PASSWORD });

		runKeyTool(new String[] {
				"-import", "-noprompt", "-alias", CLIENT_ALIAS, "-v", "-file", SERVER_CERTIFICATE, "-keystore", SERVER_STORE_CLIENTS, "-storepass",
				SERVER_PASSWORD });

	}
	
	private void createClient(String folder,String clearPassword) throws PssInternalException {
		
		// Every client certificate gets this same subject, so clients are told apart only by the
		// alias given at the import below.
		String hostName = "client-dummy-host";
		
		String dname = "CN="+hostName+", OU="+hostName+", O="+
				hostName+", L="+hostName+",S="+hostName+", C="+hostName;
		
		String clientStoreClient = folder+"/"+"etc/client.ks";
		// Creates the etc folder so that the store file's parent exists before keytool writes to
		// it.
		new EnhancedFile(clientStoreClient).createFoldersForFile();
		
		runKeyTool(new String[] {
				"-genkey", "-alias", CLIENT_ALIAS, "-keyalg", "RSA",
				"-keystore", clientStoreClient, 
				"-keypass", clearPassword, "-storepass", clearPassword, "-keysize",
				String.valueOf(KEY_SIZE), "-dname", dname, "-validity", String.valueOf(VALID_DAYS) });
		
		String clientStoreListener = folder+"/"+"etc/listener.ks";
		
		// The client trusts the server certificate through this store, which needs server.cer from
		// createServer.
		runKeyTool(new String[] {
				"-import", "-noprompt", "-alias", SERVER_ALIAS, "-keystore", clientStoreListener, "-file", SERVER_CERTIFICATE,
				"-keypass", clearPassword, "-storepass", clearPassword });

		// In trial mode the client certificate is never added to the server's clients store.
		if (ThinRegistrySettings.isTrial()){
			return;
		}
		
		String clientCertificate = folder+"/"+"etc/"+"client_temp.cer";
		
		//the second step is passing cert of the client to the listener
		runKeyTool(new String[] {
				"-export", "-alias", CLIENT_ALIAS, "-v", "-file", clientCertificate, "-keystore", clientStoreClient,
				"-storepass", clearPassword });

		// The alias is the last element of the folder path. For example, "/opt/clients/acme" gives
		// "acme".
		runKeyTool(new String[] {
				"-import", "-noprompt", "-alias", new File(folder).getName(), "-v", "-file", clientCertificate, "-keystore", SERVER_STORE_CLIENTS, "-storepass",
				SERVER_PASSWORD });
		
		// The temporary certificate is removed after the import. If the second attempt also fails,
		// the file stays in place and no error is raised.
		if (!new File(clientCertificate).delete()){
			//retry the delete once after a short pause
			EnhancedTime.sleep(100L);
			new File(clientCertificate).delete();
		}

	}



	/**
	 * Any keytool failure is rethrown with the command-line arguments, passwords masked, in the message. keytool's
	 * output goes to this process's output, where ThinKeysCreator looks for "keytool error".
	 */
	public static void runKeyTool(String[] cmdline) throws PssInternalException {
		try{
			List<String> command = new ArrayList<String>();
			// keytool is taken from java.home, so the launcher belongs to the same JRE as this
			// process.
			command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
			command.addAll(Arrays.asList(cmdline));
			// inheritIO sends keytool's output to this process's streams, and waitFor blocks until
			// keytool exits.
			int exitCode = new ProcessBuilder(command).inheritIO().start().waitFor();
			if (exitCode != 0){
				throw new Exception("keytool exit code " + exitCode);
			}
		}catch (Exception e){
			EnhancedList<String> args = new EnhancedList<String>();
			for (int i = 0; i < cmdline.length; i++){
				// Masks the value that follows -keypass or -storepass. For example,
				// "-storepass","x" is reported as "-storepass","****".
				boolean secret = i > 0 && (cmdline[i-1].equals("-keypass") || cmdline[i-1].equals("-storepass"));
				args.add(secret ? "****" : cmdline[i]);
			}
			throw new InfraException(e, "error from commandLine arguments "+args.toNiceString());
		}
	}

	/**
	 * Expects "server", or "client <folder> <password encrypted by I3Encrypt>"; failures are printed
	 * as "keytool error" and end the process with a non-zero exit code.
	 */
	public static void main(String[] args) {
		try{
			// A missing argument throws ArrayIndexOutOfBoundsException, which the catch below
			// reports as a keytool error.
			String type = args[0];
			ThinKeysCommand thinKeys = new ThinKeysCommand();
			if (type.equals(ARG_SERVER)){
				thinKeys.createServer();
			} else if (type.equals(ARG_CLIENT)){
				String folder = args[1];
				String password = args[2];
				// The password arrives encrypted on the command line and is decrypted here before
				// keytool gets it.
				password = new I3Encrypt().decrypt(password);
				thinKeys.createClient(folder,password);
			} else {
				throw new InfraException(null, "not supported argument "+type);
			}
		}catch (Exception e){
			e.printStackTrace();
			// ThinKeysCreator looks for this prefix in the captured output to detect failure.
			System.out.println("keytool error: " + e.getMessage());
			System.exit(1);
		}
	}
}
