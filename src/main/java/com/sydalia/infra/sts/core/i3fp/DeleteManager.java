/*
 * Keeps one append-only file of unique ids under ./infra/sts/delete for each server and subfolder
 * pair, with one shared manager per pair. receiveUnit appends one id per line, getDeleteUnitsXml
 * and getDeleteUnitsCollection read the ids back in file order, and deleteAllUnits empties the
 * file. Methods that write the file or build XML are synchronized on the manager, so they never
 * interleave on one file.
 */
package com.sydalia.infra.sts.core.i3fp;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;
import org.jdom.IllegalDataException;

public class DeleteManager {
	public static final String UNIQUE_IDS = "unique-ids";

	private static volatile HashMap<String, DeleteManager> m_managers = new HashMap<>();

	private String m_deleteFilePath;

	private DeleteManager(String serverName, String subFolder) throws PssInternalException {
		// For server srv and subfolder general, the file is ./infra/sts/delete/general/srv.
		m_deleteFilePath = "./infra/sts/delete/" + subFolder + "/" + serverName;

		try {
			// create the directory
			File folder = new File("./infra/sts/delete/" + subFolder);
			if (!folder.exists()) {
				folder.mkdirs();
			}

			// Opening in append mode and closing creates an empty file if it is missing and leaves
			// existing ids untouched.
			FileOutputStream fos = new FileOutputStream(m_deleteFilePath, true);
			fos.close();
		} catch (IOException e) {
			throw new InfraException(e, "failed creating delete file " + m_deleteFilePath);
		}
	}

	public static synchronized DeleteManager getServerManager(String serverName, String subFolder) throws PssInternalException {
		DeleteManager manager;

		// The key joins both names with a space, so the same server in two subfolders gets two
		// managers.
		String key = serverName + " " + subFolder;

		manager = m_managers.get(key);
		if (manager == null) {
			manager = new DeleteManager(serverName, subFolder);
			m_managers.put(key, manager);
		}
		return manager;
	}

	public synchronized void receiveUnit(String uniqueId) throws PssInternalException {
		FileWriter deletedWriter;
		try {
			deletedWriter = new FileWriter(m_deleteFilePath, true);
			try {
				// Each id ends with CRLF, and readLine strips it when the file is read back.
				deletedWriter.write(uniqueId + "\r\n");
			} finally {
				deletedWriter.close();
			}
		} catch (IOException e) {
			throw new InfraException(e, "failed receiving unit to " + m_deleteFilePath);
		}
	}

	public synchronized void deleteAllUnits() throws PssInternalException {
		try {
			// Deleting and recreating the file leaves it empty, so the next read returns no ids.
			new File(m_deleteFilePath).delete();
			new File(m_deleteFilePath).createNewFile();
		} catch (IOException e) {
			throw new InfraException(e, "failed deleting units in " + m_deleteFilePath);
		}
	}

	public synchronized Element getDeleteUnitsXml() throws PssInternalException {
		Element ids = new Element(UNIQUE_IDS);
		try {
			for (String id : getDeleteUnitsCollection()) {
				ids.addContent(new Element("id").setText(id));
			}

			return ids;
		} catch (IllegalDataException e) {
			// If JDOM rejects an id's characters, the whole file is wiped before the error is
			// thrown, so the next request no longer carries those ids.
			deleteAllUnits();
			throw new InfraException(e, "failed reading units from " + m_deleteFilePath);
		}
	}

	public Collection<String> getDeleteUnitsCollection() throws PssInternalException {
		LinkedList<String> ids = new LinkedList<>();
		try {
			FileReader fileReader = null;
			BufferedReader buffReader = null;

			try {
				String id;

				fileReader = new FileReader(m_deleteFilePath);
				buffReader = new BufferedReader(fileReader);
				while ((id = buffReader.readLine()) != null) {
					ids.add(id);
				}
			} finally {
				if (buffReader != null) {
					buffReader.close();
				}

				if (fileReader != null) {
					fileReader.close();
				}
			}

			return ids;
		} catch (IOException e) {
			throw new InfraException(e, "failed reading units from " + m_deleteFilePath);
		} catch (IllegalDataException e) {
			deleteAllUnits();
			throw new InfraException(e, "failed reading units from " + m_deleteFilePath);
		}
	}

}
