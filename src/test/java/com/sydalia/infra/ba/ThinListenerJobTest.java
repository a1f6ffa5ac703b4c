/*
 * Starts the main server once, turns on SSL and consumer for its own undeleted localhost row,
 * builds two thin client package folders (standard and trial), and only then starts the thin
 * listener that the three tests reach as clients. The first test sends the plain SSL test line and
 * asks the main server for the SSL status. The second installs an instance under the standard
 * folder and waits for its data to appear in the general data queue. The third switches the trial
 * setting on around two authenticated sends. The tests share the started server, both client
 * folders and the singletons they change.
 */
package com.sydalia.infra.ba;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.sts.core.collector.DataQueue;
import com.sydalia.infra.thin.core.ThinEncrypt;
import com.sydalia.infra.thin.core.ThinKeysCommand;
import com.sydalia.infra.thin.core.ThinKeysCreator;
import com.sydalia.infra.thin.core.client.ThinPackage;
import com.sydalia.infra.thin.core.client.ThinProducer;
import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.infra.thin.core.server.available.ThinAvailableInstancesServer;
import com.sydalia.infra.thin.core.server.security.ThinAuthenticator;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.thin.FactoryThin;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

import org.jdom.output.XMLOutputter;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The thin clients' SSL listener as the agents' listener starts it, on the started main server
 * whose own row has SSL and consumer on: a client package folder made as the README makes it.
 */
public class ThinListenerJobTest
{
	/**
	 * Store password of the client key stores. It goes encrypted into ThinKeysCommand and, through
	 * each folder's own AES key, into etc/store.aes, so the keys and the stored password of a
	 * folder agree.
	 */
	private static final String PASSWORD = "client-secret";

	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
		// PORT + 5 is also the port each client folder writes to ssl_port.txt; for example, a main
		// port of 20000 gives 20005 on both sides.
		MainServerTestSupport.execute("UPDATE PS_INSM_SERVER_MACHINE SET INSM_SSL='T', INSM_SSL_PORT=" + (MainServerTestSupport.PORT + 5)
				+ ", INSM_CONSUMER='T' WHERE INSM_NAME='localhost' AND INSM_DELETED='F'");
		// Working folders are made up front in the current directory; mkdirs does nothing when
		// they already exist.
		new File("infra/backup").mkdirs();
		new File("infra/thin").mkdirs();
		PmdbManager.getInstance().setReadyIndication(true);
		// the clients are trusted by the key stores the listener opens, so they come first
		new ThinKeysCreator().createServerIfRequired();
		// The trial flag is written as text to etc/trial.txt. Only the trial folder is used by
		// trialPackagesPassOnlyWithTheirUsersToken.
		client("standard", "false");
		client("trial", "true");
		new ListenerJavaMain().startThin();
	}

	/**
	 * Builds one client package folder from scratch: the client keys are made with the encrypted
	 * password, then a freshly generated AES key encrypts the store password, and plain text files
	 * give host, port, trial flag and user. generateKey runs before encrypt, so the store password
	 * is encrypted with the new key file.
	 */
	private static void client(String folder, String trial) throws Exception
	{
		// A folder left from an earlier run is removed, so keys and files are always made fresh.
		new LocalFilesUtility().deleteFileRecursive(folder);
		ThinKeysCommand.main(new String[] {"client", folder, new I3Encrypt().encrypt(PASSWORD)});
		ThinEncrypt encrypt = new ThinEncrypt(folder + "/etc/key.aes");
		encrypt.generateKey();
		new EnhancedFile(folder + "/etc/store.aes").createWithData(encrypt.encrypt(PASSWORD));
		new EnhancedFile(folder + "/etc/ssl_host.txt").createWithData("localhost");
		new EnhancedFile(folder + "/etc/ssl_port.txt").createWithData(String.valueOf(MainServerTestSupport.PORT + 5));
		new EnhancedFile(folder + "/etc/trial.txt").createWithData(trial);
		// user1 is the user that the trial test registers with ThinAuthenticator.
		new EnhancedFile(folder + "/etc/user.txt").createWithData("user1");
	}

	@Test
	public void theSslTestConnectionIsAnswered() throws Exception
	{
		// System properties point the producer at the standard folder, whereas sendTrial gives the
		// same names through Parameters.
		System.setProperty("PRECISE_SSL_FOLDER", new File("standard").getAbsolutePath());
		System.setProperty("PRECISE_SSL_INSTANCE", "none");
		ThinProducer producer = new ThinProducer();
		producer.init();
		// The socket comes from the producer's client, so it uses the standard folder's keys, host
		// and port; try-with-resources closes it after the one reply line is read.
		try (SSLSocket socket = producer.getClient().createSocket())
		{
			PrintWriter out = new PrintWriter(socket.getOutputStream());
			out.println("GET - SSL thin test");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String page = in.readLine();
			assertTrue(page, page.contains("SSL TEST OK"));
		}
		// what the server setup asks the listener while it waits for the SSL side
		Requestor requestor = new Requestor("in-thin-simple", "localhost", MainServerTestSupport.PORT);
		// The answer must hold is-ssl-running as a mandatory boolean, and it has to be true here.
		requestor.addRequest("get-ssl-status");
		requestor.sendRequests();
		assertTrue(XmlUtility.getChildTextMandatoryAsBoolean(requestor.getFirstResponse(), "is-ssl-running"));
	}

	@Test
	public void anAgentsPackageReachesItsWorker() throws Exception
	{
		// an installed instance, as an install's reply leaves it
		String[][] installed = {{"instance_id", "951"}, {"server_id", "950"}, {"use_smartlink", "false"}, {"slice_size", "60"},
				{"real_name", "j2ee1"}, {"time_offset", "0"}};
		// Each pair becomes var/j2ee1/<name>.txt holding the value, inside the standard folder.
		for (String[] file : installed)
			new EnhancedFile("standard/var/j2ee1/" + file[0] + ".txt").createWithData(file[1]);
		// From here FactoryThin hands out a producer bound to the standard folder and the j2ee1
		// instance written above.
		FactoryThin.setProperties(new File("standard").getAbsolutePath(), "j2ee1");
		FactoryThin.getProducer().sendData("data-test", "9.5.0", "hello".getBytes("UTF-8"));

		// the test worker's 500 records of its table, in the listener's data queue
		long end = System.currentTimeMillis() + 60000;
		String queue = "";
		while (!queue.contains("PW_TEST_IN_STS_S") && System.currentTimeMillis() < end)
		{
			Thread.sleep(500);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataQueue.getGeneralInstance().sendQueue(out);
			queue = out.toString("UTF-8");
		}
		assertTrue(queue, queue.contains("PW_TEST_IN_STS_S"));
	}

	@Test
	public void trialPackagesPassOnlyWithTheirUsersToken() throws Exception
	{
		// token1 is user1's token; the trial folder sends user1, taken from its etc/user.txt.
		ThinAuthenticator.getInstance().addUser("user1", "token1");
		// Trial checking is on for this test only; the finally block switches it off again for the
		// other tests.
		ThinRegistrySettings.getInstance().setSetting(ThinRegistrySettings.SETTING_TRIAL, true);
		try
		{
			// With the wrong token, sendTrial returns the listener's error, which names the user.
			String refused = sendTrial("token2", 952);
			assertTrue(refused, refused.contains("authentication failed for user user1"));
			// With the right token an empty string comes back. It is not checked here; the list of
			// available instances below shows the outcome.
			sendTrial("token1", 953);
			// Instance 953 must be listed, and 952, whose package was refused, must not be.
			String available = new XMLOutputter().outputString(ThinAvailableInstancesServer.getInstance().getAvailableInstances());
			assertTrue(available, available.contains("<id>953</id>"));
			assertFalse(available, available.contains("<id>952</id>"));
		}
		finally
		{
			ThinRegistrySettings.getInstance().setSetting(ThinRegistrySettings.SETTING_TRIAL, false);
		}
	}

	/**
	 * Sends one data package of the trial client with this token and instance id, and returns
	 * the listener's error (empty when it took the package).
	 */
	private static String sendTrial(String token, int instanceId) throws Exception
	{
		// The token is written encrypted with the trial folder's AES key, replacing the file from
		// any previous send.
		new EnhancedFile("trial/etc/authenticate.aes").createWithData(new ThinEncrypt("trial/etc/key.aes").encrypt(token));
		ThinProducer producer = new ThinProducer();
		// The folder and instance are given to this producer as Parameters before init.
		Parameters properties = new Parameters();
		properties.setParameter("PRECISE_SSL_FOLDER", new File("trial").getAbsolutePath());
		properties.setParameter("PRECISE_SSL_INSTANCE", "j2ee2");
		producer.setParameters(properties);
		producer.init();
		// A one-byte payload; the id header carries the instance id that the test then looks for
		// among the available instances.
		ThinPackage data = producer.getThinPackage(new byte[] {1}, 1, "data-test", "9.5.0");
		data.addHeaderData("id", instanceId);
		try
		{
			// Waits for the listener's answer with a 30000 timeout. A refusal arrives as a
			// PssInternalException, and its message is returned instead.
			producer.getClient().sendAndReceiveParameters(producer, 30000, data);
			return "";
		}
		catch (PssInternalException e)
		{
			return e.getMessage();
		}
	}
}
