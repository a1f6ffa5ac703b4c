/*
 * Runs an SSL round trip to the thin server and prints SSL TEST OK or SSL TEST FAIL. Before
 * connecting, it sleeps according to a next-run time kept in var/SSL_TEST.txt, which spreads out
 * runs started close together. It then opens a socket from a newly initialised ThinProducer, sends
 * one text line and passes if any reply line holds the OK marker.
 */
package com.sydalia.infra.thin.core.client;

import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

public class ThinTestConnection {

	private static final int WAIT_TIME = 2*4*1000; // 8 seconds
	
	public static void main(String[] p_args) {
		try {
			new ThinTestConnection().doWork();
		} catch (Throwable p_t) {
			System.out.println("SSL TEST FAIL");
			p_t.printStackTrace();
		}
		// Exits with status 0 whether the test passed or failed; the result shows only in the
		// printed text.
		System.exit(0);
	}

	private void doWork() throws Exception {
		waitToRun();
	   boolean ok = 	testSSLConnection();
	   if (ok) {
		   System.out.println("SSL TEST OK");
	   } else {
		   System.out.println("SSL TEST FAIL");
		   
	   }
	}

	/**
	 * Spaces test runs apart using the next run time stored in var/SSL_TEST.txt.
	 * @throws Exception
	 */

	private void waitToRun() throws Exception {
		File l_uniqueFile = new File("var/SSL_TEST.txt");

		long nextStartTime = System.currentTimeMillis();

		if (!l_uniqueFile.exists()) {

			(new File("var/")).mkdirs();
			l_uniqueFile.createNewFile();
		} else {

			String data = (new LocalFilesUtility()).getAllFileData(l_uniqueFile);

			try {
				nextStartTime = Long.parseLong(data);
			} catch (Exception p_e) {
				nextStartTime = System.currentTimeMillis();
			}
		}

		// For example, with now at 1000 and a stored 5000, the sleep is 5000 - 1000 + 8000 = 12000
		// ms; a stored time that is past, unreadable or empty gives about 8000 ms.
		long timeForSleep = 0;
		if (System.currentTimeMillis() > nextStartTime) {
			// the next run time has passed, only wait the fixed wait time
			timeForSleep = WAIT_TIME;
		} else {
			timeForSleep = nextStartTime - System.currentTimeMillis() + WAIT_TIME;
		}

		if (timeForSleep > 120000) // in case the stored time is too far in the future
			timeForSleep = 30000;
		
		// The end of this run's wait is written before sleeping, so a run started meanwhile reads
		// it and waits until 8 seconds past it.
		String data = System.currentTimeMillis() + timeForSleep + "";
		(new EnhancedFile(l_uniqueFile)).createWithData(data);

		EnhancedTime.sleep(timeForSleep);
	}

	private boolean testSSLConnection() throws Exception {
		String cwd  = System.getProperty("user.dir");
		// These properties are set before the producer is created and initialised.
		System.setProperty("PRECISE_SSL_FOLDER", cwd);
		System.setProperty("PRECISE_SSL_INSTANCE", "none");
		ThinProducer p = new ThinProducer();
		p.init();
		SSLSocket socket = p.getClient().createSocket();
		
		PrintWriter out = new PrintWriter (new OutputStreamWriter(socket.getOutputStream()));

		// we send the text only
		out.println("GET - SSL thin test");
		out.flush();
			
		 BufferedReader in = new BufferedReader (new InputStreamReader (socket.getInputStream()));

			String line = null; 
			boolean ok = false;
			// Reads until the server closes the stream; any line containing the marker sets ok,
			// and if no line does, the result stays false.
			while ((line = in.readLine()) != null) {
				
				if (line.indexOf("SSL TEST OK") !=-1) {
					ok = true;
				}
			}
			out.close();
			in.close();
			socket.close();
		
		 return ok;
	}
}
