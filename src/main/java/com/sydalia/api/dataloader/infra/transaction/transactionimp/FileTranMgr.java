package com.sydalia.api.dataloader.infra.transaction.transactionimp;

import com.sydalia.api.dataloader.infra.transaction.TransLoadException;
import com.sydalia.api.dataloader.infra.transaction.TransSaveException;
import com.sydalia.api.dataloader.infra.transaction.TransactionManagerIntrface;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.ApiRTException;
import com.sydalia.api.sharedutil.utilities.GlobalInstanceInterface;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Class FileTranMgr is a transaction manager that keeps each transaction
 * user's data in a serialized file, using a prepare file that is renamed into
 * a commit file.
 * 
 * NOTE: the following code is robust in term of exception handling! be aware
 * when changing the code TRY statements.
 */
public class FileTranMgr implements TransactionManagerIntrface, Configurable, GlobalInstanceInterface {
	static final String DOT = ".";

	protected String prepareExt;

	protected String commitExt;

	protected String directory;

	protected boolean verify;

	/**
	 * Supplies the per-saver key used in file names. It is recreated on every init, so keys start
	 * again from 1.
	 */
	protected UniqueKeyGenerator keyGenerator;

	/**
	 * reads the extensions, the directory and the verify flag, and creates the
	 * directory if needed.
	 * 
	 * @param conf
	 *            parsed configuration
	 */
	public void init(Conf conf) throws Exception {
		Logger.trace(Logger.FINE, "FileTranMgr::init");
		keyGenerator = new UniqueKeyGenerator();
		prepareExt = conf.getString("prepare-ext");
		commitExt = conf.getString("commit-ext");
		directory = conf.getString("directory");
		// Verification is off unless "verify-enable" is set.
		verify = conf.getBoolean("verify-enable", false);

		File dir = new File(directory);
		// An existing path is accepted as it is. Failing to create it raises ApiRTException.
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new ApiRTException("Cannot create directory :\"" + directory + "\" ");
			}
		}
	}

	/**
	 * registers a transaction user so it gets a unique key.
	 * 
	 * @param transactionUser
	 *            transaction user
	 */
	public synchronized void subscribe(Object transactionUser) {
		// Subscribing fixes the saver's key now. Without it, the key is assigned on the first file
		// name lookup.
		keyGenerator.subscribe(transactionUser);
	}

	/**
	 * writes the data into the prepare file of the saver.
	 * 
	 * @param saver
	 *            transaction user
	 * @param info
	 *            the data to save
	 */
	public synchronized void prepare(Object saver, Serializable info) throws TransSaveException {
		String fileName = getFileName(saver) + DOT + prepareExt;
		if (Logger.isLoggerLevelEnabled(Logger.FINE))
			Logger.trace(Logger.FINE, "FileTranMgr::prepare, file name=\"" + fileName + "\", Saver=" + saver);
		FileOutputStream fileOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		File preFile = new File(fileName);
		// A leftover prepare file is deleted first. A failed delete is only logged.
		if (preFile.exists()) {
			if (Logger.isLoggerLevelEnabled(Logger.FINE))
				Logger.trace(Logger.FINE, "FileTranMgr::prepare, file name=\"" + fileName + "\", Saver=" + saver
						+ ", File already exists and be deleted.");
			boolean res = preFile.delete();
			if (!res && Logger.isLoggerLevelEnabled(Logger.FINE))
				Logger.trace(Logger.FINE, "FileTranMgr::prepare, file name=\"" + fileName + "\", Saver=" + saver
						+ ", Deleting file failed.");
		}
		try {
			fileOutputStream = new FileOutputStream(preFile);
			objectOutputStream = new ObjectOutputStream(fileOutputStream);
			objectOutputStream.writeUnshared(info);
		} catch (IOException ioex) {
			Logger.severe("9010013", fileName, ioex);
			if (Logger.isLoggerLevelEnabled(Logger.FINE))
				Logger.trace(Logger.FINE, ioex, "FileTranMgr:Faild to prepare file \"" + fileName + "\", Saver="
						+ saver);
			throw new TransSaveException(ioex);
		} finally {
			try {
				// The object stream is closed before the file stream so its buffered data reaches
				// the file first.
				if (objectOutputStream != null)
					objectOutputStream.close();
				if (fileOutputStream != null)
					fileOutputStream.close();
			} catch (IOException ioex) {
				Logger.severe("9010013", fileName, ioex);
				if (Logger.isLoggerLevelEnabled(Logger.FINE))
					Logger.trace(Logger.FINE, ioex, "FileTranMgr:Faild to prepare file \"" + fileName + "\", Saver="
							+ saver);
				// An exception from close replaces any exception thrown in the try block.
				throw new TransSaveException(ioex);
			}
		}
		// Verification runs only after both streams are closed, so it reads the complete file.
		verify(fileName, saver, "FileTranMgr::prepare().verify ");
	}

	/**
	 * renames the prepare file of the saver into its commit file.
	 * 
	 * @param saver
	 *            transaction user
	 */
	public synchronized void commit(Object saver) throws TransSaveException {
		// The commit file is verified under its new name, after the rename.
		File newFile = rename(commitExt, prepareExt, saver);
		verify(newFile.getAbsolutePath(), saver, "FileTranMgr::commit().verify ");
	}

	/**
	 * deletes the prepare file of the saver.
	 * 
	 * @param saver
	 *            transaction user
	 */
	public synchronized void rollback(Object saver) {
		// Never throws. A missing prepare file only makes delete return false, which is logged.
		File file;
		file = new File(getFileName(saver) + DOT + prepareExt);
		boolean res = file.delete();
		if (Logger.isLoggerLevelEnabled(Logger.FINE))
			Logger.trace(Logger.FINE, "FileTranMgr::rollback, delete file \"" + file.getName() + "\" "
					+ (res ? "(succeeded)" : "(failed)") + ", Saver=" + saver);
	}

	/**
	 * reads the data from the commit file of the loader.
	 * 
	 * @param loader
	 *            transaction user
	 * @return the loaded object, or null if there is no commit file.
	 */
	public synchronized Object load(Object loader) throws TransLoadException {
		String fileName;
		fileName = getFileName(loader) + DOT + commitExt;
		return load(fileName, loader, "FileTranMgr::load()");
	}

	/**
	 * reads a serialized object from the given file.
	 * 
	 * @param fileName
	 *            the file to read
	 * @param loader
	 *            transaction user
	 * @param announcement
	 *            prefix for log messages
	 * @return the loaded object, or null if the file does not exist.
	 */
	protected synchronized Object load(String fileName, Object loader, String announcement) throws TransLoadException {
		if (Logger.isLoggerLevelEnabled(Logger.FINE))
			Logger.trace(Logger.FINE, announcement + ", file name \"" + fileName + "\", Loader=" + loader);
		FileInputStream fileInputStream = null;
		ObjectInputStream objectInputStream = null;
		Object res = null;
		// A missing file gives null rather than an exception. So load of an uncommitted saver, and
		// verify of a missing file, both pass silently.
		if (!new File(fileName).exists()) {
			if (Logger.isLoggerLevelEnabled(Logger.FINE))
				Logger.trace(Logger.FINE, announcement + ", file \"" + fileName + "\" was not found, Loader=" + loader);
			return null;
		}
		try {
			fileInputStream = new FileInputStream(fileName);
			objectInputStream = new ObjectInputStream(fileInputStream);
			res = objectInputStream.readObject();
		} catch (Exception ioex) {
			Logger.severe("9010014", fileName, ioex);
			if (Logger.isLoggerLevelEnabled(Logger.FINE))
				Logger.trace(Logger.FINE, ioex, announcement + ",Faild to load file \"" + fileName + "\", Loader="
						+ loader);
			throw new TransLoadException(ioex);
		} finally {
			try {
				if (objectInputStream != null)
					objectInputStream.close();
				if (fileInputStream != null)
					fileInputStream.close();
			} catch (IOException ioex) {
				Logger.severe("9010014", fileName, ioex);
				if (Logger.isLoggerLevelEnabled(Logger.FINE))
					Logger.trace(Logger.FINE, ioex, announcement + ",Faild to load file \"" + fileName + "\", Loader="
							+ loader);
				throw new TransLoadException(ioex);
			}
		}
		return res;
	}

	/**
	 * when verifying is enabled, checks that the file can be read back.
	 * 
	 * @param fileName
	 *            the file to check
	 * @param saver
	 *            transaction user
	 * @param announcement
	 *            prefix for log messages
	 */
	protected void verify(String fileName, Object saver, String announcement) throws TransSaveException {
		// Checks only that the file deserializes. The loaded object is discarded.
		if (verify) {
			try {
				this.load(fileName, saver, announcement);
			} catch (TransLoadException ex) {
				throw new TransSaveException(ex);
			}
		}
	}

	/**
	 * builds the file name, without extension, of the saver.
	 * 
	 * @param saver
	 *            transaction user
	 * @return the file name.
	 */
	protected String getFileName(Object saver) {
		// Example: directory "/data", saver class "com.a.Saver" with key "a" gives
		// "/data/com_a_Saver_a". Callers add "." and the extension.
		StringBuffer sb = new StringBuffer(directory);
		sb.append(File.separator);
		sb.append(saver.getClass().getName().replace('.', '_'));
		sb.append("_");
		sb.append(keyGenerator.getKey(saver));
		return sb.toString();
	}

	/**
	 * changing the file from dirty to confirm.
	 * 
	 * @param commitExtention
	 *            commit extension to set the file name to.
	 * @param prepareExtention
	 *            prepare extension to turn the file name to be validated.
	 * @param saver
	 *            the transaction user who is taking a note.
	 */
	protected File rename(String commitExtention, String prepareExtention, Object saver) throws TransSaveException {
		String fileName = getFileName(saver);
		File newFile = new File(fileName + DOT + commitExtention);
		File file = new File(fileName + DOT + prepareExtention);
		if (Logger.isLoggerLevelEnabled(Logger.FINE))
			Logger.trace(Logger.FINE, "FileTranMgr::commit, \"" + file + "\" into \"" + newFile + "\", Saver=" + saver);
		// Throws only when the prepare file does not exist.
		if (!(file.exists() || file.isFile())) {
			throw new TransSaveException("FileTranMgr:Commit failed. file:\"" + file.getAbsolutePath()
					+ "\" file was not found, Saver=" + saver);
		}
		// Any earlier commit file is removed before the rename, and a failed delete is ignored. If
		// the rename then fails, the prepare file stays and the old commit file may already be
		// gone.
		newFile.delete();
		if (!file.renameTo(newFile)) {
			throw new TransSaveException("FileTranMgr::Commit failed. can not change file:\"" + file.getAbsolutePath()
					+ "\" to file:\"" + newFile.getAbsolutePath() + "\", Saver=" + saver);
		}
		return newFile;
	}

}
