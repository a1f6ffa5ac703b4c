/*
 * Backs up two groups of configuration files, makes a one-time copy of the table definitions
 * folder, then runs the upgrade extraction through UpgradeFileExtract: first the self-extracting
 * package, then every remaining archive. The first group is restored right after the first
 * extraction, and on any failure both groups are restored before the error reaches main.
 * m_restoreBaFileIsNeeded is shared by the backup and recover steps so that the first group is
 * restored only once. main turns success or failure into exit status 0 or 1.
 */
package com.sydalia.infra.upgrade.v901ToV950.extract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ExtractFiles {
	
	/**
	 * Backup path is the original path plus this suffix, e.g. infra/rsa/public_key.rsa becomes
	 * infra/rsa/public_key.rsa_v90_backup.txt next to it.
	 */
	private static final String SUFFIX = "_v90_backup.txt";
	/**
	 * Set once all BA backups exist and cleared after they are restored, so the catch in doWork
	 * does not restore again after the one in the try; restoreFile deletes the backup, so a second
	 * restore would fail on a missing source.
	 */
	private boolean m_restoreBaFileIsNeeded;
	
	public static void main(String[] args) {
		try {
			// With no argument, the index exception is caught below and the process exits with
			// status 1.
			String updateId = args[0];
			boolean isMain = false;
			// Only this exact update id selects main mode, in which UpgradeFileExtract reads the
			// distribution folder from a config file instead of using the default folder.
			if (updateId.equals("IN_950_001_1_01")) {
				isMain = true;
			}

			// create the upgrade class and call it
			ExtractFiles upgrade = new ExtractFiles();
			upgrade.doWork(isMain);
			System.exit(0);
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Backups run before the try, so if a backup fails nothing is restored and the error goes
	 * straight to main.
	 */
	private void doWork(boolean isMain) throws Exception {
		backupBaFiles();				// backup files that the BA extraction overrides
		backupFocalFiles();				// backup config files, restored only on failure
		createDdmlsBase();				// create a copy of the DDMLs directory
		
		try {
			UpgradeFileExtract extract = new UpgradeFileExtract(isMain);
			extract.extractSelfExtract("psin_ba");		// first extract only the BA
			// Restores the BA files as soon as the BA extraction has written over them, before the
			// other archives are extracted.
			recoverBaFiles();	
			extract.extractAll();						// then extract all the remaining files
		} 
		catch (Exception e) {
			// Restores only what is still pending: if the failure came after the restore above,
			// the flag makes this call do nothing.
			recoverBaFiles();
			recoverFocalFiles();
			throw e;
		}
	}
	
	/**
	 * The marker file is written only after the whole copy succeeds, so a run that stopped
	 * mid-copy copies everything again on the next run, overwriting files already present.
	 */
	private void createDdmlsBase() throws Exception {
		String target = "products/dbms/files/tables_definition_95_MIGRATE";
		String indication = target + "/copy_complete.ind";
		if (new File(indication).exists()) {
			return;
		}
		
		// copy
		copyFileRecursive("products/dbms/files/tables_definition", target);
		
		// write indication
		FileOutputStream out = new FileOutputStream(indication);
		out.close();
	}
	
	public void copyFileRecursive(String fromPath, String toPath) throws Exception {
		File fromFile = new File(fromPath);
		if (!fromFile.exists()) {
			throw new Exception("file " + fromFile.getAbsolutePath() + " does not exists");
		}
		
		if (fromFile.isFile()) {	// source is a file, create the folder in destination and copy the file
			// create the folders
			int folderPosition = toPath.lastIndexOf('/');
			if (folderPosition != -1) {
				String toFolder = toPath.substring(0, folderPosition);
				new File(toFolder).mkdirs();
			}
			this.copyFile(fromPath, toPath, true, false);
			return;
		}
		else {						// source is folder, create the folder in destination and traverse recursively
			new File(toPath).mkdirs();
			
			String[] children = fromFile.list();
			for (int currentChild = 0; currentChild < children.length; currentChild++) {
				String currentName = children[currentChild];
				copyFileRecursive(fromPath + "/" + currentName, toPath + "/" + currentName);
			}
		}
	}
	
	private void backupBaFiles() throws Exception {
		backupFile("infra/listener/etc/listener_ports.xml");
		backupFile("infra/listener/etc/crypt/crypt.xml");
		backupFile("infra/passwords/settings.xml");
		backupFile("infra/rsa/public_key.rsa");
		backupFile("infra/psin_service/authentication.xml");
		// Set only after all five backups succeeded.
		m_restoreBaFileIsNeeded = true;
	}
	
	private void backupFocalFiles() throws Exception {
		backupFile("products/i3fp/bin/psin_i3fp_init.xml");
		backupFile("products/gui/website/bin/psin_gui_init.xml");
	}
	
	private void recoverBaFiles() throws Exception {
		if (! m_restoreBaFileIsNeeded) {
			return;
		}
		
		restoreFile("infra/listener/etc/listener_ports.xml");
		restoreFile("infra/listener/etc/crypt/crypt.xml");
		restoreFile("infra/passwords/settings.xml");
		restoreFile("infra/rsa/public_key.rsa");
		restoreFile("infra/psin_service/authentication.xml");
		m_restoreBaFileIsNeeded = false;
	}
	
	private void recoverFocalFiles() throws Exception {
		restoreFile("products/gui/website/bin/psin_gui_init.xml");
		restoreFile("products/i3fp/bin/psin_i3fp_init.xml");
	}

	/**
	 * Does not overwrite an existing backup, so on a rerun the copy taken by the first run is
	 * kept.
	 */
	private void backupFile(String path) throws Exception {
		System.out.println("backuping file " + path);
		copyFile(path, path + SUFFIX, false, false);
	}

	private void restoreFile(String path) throws Exception {
		System.out.println("restoring file " + path);
		// Overwrites the live file and then deletes the backup.
		copyFile(path + SUFFIX, path, true, true);
	}
	
	/**
	 * Returns without copying when the destination exists and overwriting is off; any failure is
	 * rethrown with both paths in the message.
	 */
	private void copyFile(String sourcePath, String destinationPath, boolean overrideExistance, boolean deleteSourceFileAfterCopy) throws Exception {
		try {
			File from = new File(sourcePath);
			File to = new File(destinationPath);
			if ((overrideExistance == false) && to.exists()) {
				return;
			}
			FileInputStream in = new FileInputStream(from);
			FileOutputStream out = new FileOutputStream(to);
			this.copyTo(in, out);
			// Gives the copy the source's modification time.
			to.setLastModified(from.lastModified());
			if (deleteSourceFileAfterCopy) {
				from.delete();
			}
		} catch (Exception e) {
			throw new Exception("failed copying file (" + sourcePath + ") to (" + destinationPath + ")", e);
		}
		
	}

	/**
	 * Copies in 64000-byte chunks, flushing after each one; a null output only drains the input.
	 * Both streams are closed whether the copy succeeds or fails.
	 */
	public void copyTo(InputStream in, OutputStream out) throws Exception {
		try {
			byte[] buffer = new byte[64000];
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (out != null) {
					out.write(buffer, 0, n);
					out.flush();
				}
			}
			in.close();

			if (out != null)
				out.close();

		} catch (Exception e) {
			try { in.close(); } catch (Exception ignored) { }
			if (out != null)
				try { out.close(); } catch (Exception ignored) { }
			throw new Exception("error copy stream", e);
		}
	}

}
