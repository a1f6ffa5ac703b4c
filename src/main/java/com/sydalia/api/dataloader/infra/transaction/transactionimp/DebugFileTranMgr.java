package com.sydalia.api.dataloader.infra.transaction.transactionimp;

import com.sydalia.api.dataloader.infra.transaction.TransSaveException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Class DebugFileTranMgr is a Transaction manager used to write in a back up files information ,
 * prepare() also writes the information in readable form for debug
 * purpose. To be different from regular prepare/commit process it creates the
 * prepare file with different extension (prepare extension + .dbg by default) and commits it
 * into a file with different extension (commit extension + .dbg by default). rollback() deletes
 * the debug prepare file.
 */
public class DebugFileTranMgr extends FileTranMgr {

	protected String prepareDebugExt;
	protected String commitDebugExt;

	/**
	 * Initializes debug extensions and other parameters required for the back
	 * up feature
	 * 
	 * @param conf
	 *            parsed XML conf file
	 */
	public void init(Conf conf) throws Exception {
		super.init(conf);
		// The default appends ".dbg" to the regular extension, e.g. "prep" becomes "prep.dbg".
		// This keeps debug files apart from the serialized ones.
		prepareDebugExt = conf.getString("prepare-debug-ext", this.prepareExt + ".dbg");
		commitDebugExt = conf.getString("commit-debug-ext", this.commitExt + ".dbg");
	}

	/**
	 * prepare the data, and also write it in a debug file.
	 * 
	 * @param saver
	 *            transaction user
	 * @param info
	 *            the data to save.
	 */
	public synchronized void prepare(Object saver, Serializable info) throws TransSaveException {
		// The serialized prepare runs first. If it throws, no debug file is written.
		super.prepare(saver, info);

		String fileName = getFileName(saver) + DOT + prepareDebugExt;

		if (Logger.isLoggerLevelEnabled(Logger.FINE))
			Logger.trace(Logger.FINE, "DebugFileTranMgr::prepare, file name=\"" + fileName + "\", Saver=" + saver);
		FileOutputStream fileOutputStream = null;
		File preFile = new File(fileName);
		// A stale debug file is removed first. A failed delete is only logged.
		if (preFile.exists()) {
			if (Logger.isLoggerLevelEnabled(Logger.FINE))
				Logger.trace(Logger.FINE, "DebugFileTranMgr::prepare, file name=\"" + fileName + "\", Saver=" + saver
						+ ", File already exists and be deleted.");
			boolean res = preFile.delete();
			if (!res && Logger.isLoggerLevelEnabled(Logger.FINE))
				Logger.trace(Logger.FINE, "DebugFileTranMgr::prepare, file name=\"" + fileName + "\", Saver=" + saver
						+ ", Deleting file failed.");
		}
		try {
			fileOutputStream = new FileOutputStream(preFile);
			// OpenFileDebugable data writes its own readable form. Anything else is written as
			// toString() in the platform default charset.
			if (info instanceof OpenFileDebugable) {
				OpenFileDebugable debug = (OpenFileDebugable) info;
				debug.write(fileOutputStream);
			} else {
				fileOutputStream.write(info.toString().getBytes());
			}

		} catch (IOException ioex) {
			Logger.severe("9010013", fileName, ioex);
			if (Logger.isLoggerLevelEnabled(Logger.FINE))
				Logger.trace(Logger.FINE, ioex, "DebugFileTranMgr:Faild to prepare file \"" + fileName + "\", Saver="
						+ saver);
			throw new TransSaveException(ioex);
		} finally {
			// A close failure also raises TransSaveException, and it replaces any exception
			// already thrown from the try block.
			try {
				if (fileOutputStream != null)
					fileOutputStream.close();
			} catch (IOException ioex) {
				Logger.severe("9010013", fileName, ioex);
				if (Logger.isLoggerLevelEnabled(Logger.FINE))
					Logger.trace(Logger.FINE, ioex, "DebugFileTranMgr:Faild to prepare file \"" + fileName + "\", Saver="
							+ saver);
				throw new TransSaveException(ioex);
			}
		}

	}

	/**
	 * Commit the data, and also commit the debug file.
	 * 
	 * @param saver
	 *            transaction user
	 */
	public synchronized void commit(Object saver) throws TransSaveException {
		super.commit(saver);
		// Runs only after the main commit succeeded. If it fails, the caller gets an exception
		// although the main commit file is already in place.
		rename(commitDebugExt, prepareDebugExt, saver);
	}

	/**
	 * rollback the performed transaction in the debug file.
	 * 
	 * @param saver
	 *            transaction user
	 */
	public synchronized void rollback(Object saver) {
		// Only the debug prepare file is deleted here. A missing file is just logged as failed.
		File file;
		file = new File(getFileName(saver) + DOT + prepareDebugExt);
		boolean res = file.delete();
		if (Logger.isLoggerLevelEnabled(Logger.FINE))
			Logger.trace(Logger.FINE, "DebugFileTranMgr::rollback, delete file \"" + file.getName() + "\" "
					+ (res ? "(succeeded)" : "(failed)") + ", Saver=" + saver);
	}

}
