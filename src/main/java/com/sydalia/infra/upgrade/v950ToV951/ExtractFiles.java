/*
 * Command-line step that replaces installed files from update packages while preserving local
 * configuration. It backs up BA and focal configuration files and the table definition folder,
 * extracts the psin_ba self-extract, restores the BA files, then extracts everything else. The
 * first argument selects the main variant only when it equals UpgradeMain_01. Exit status is 0 on
 * success and 1 on any exception. On failure, both BA and focal files are copied back from their
 * backups before the error propagates.
 */
package com.sydalia.infra.upgrade.v950ToV951;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ExtractFiles
{
	/**
	 * A backup of path X is stored beside it as X followed by this suffix.
	 */
	private static final String SUFFIX = "_v950_backup.txt";

	/**
	 * The flag is set once the BA backups exist and cleared after they are restored, so the files
	 * are copied back at most once even when an exception follows the first restore.
	 */
	private boolean m_restoreBaFileIsNeeded;

	public static void main(String[] args)
	{
		try
		{
			// A missing argument throws here, and the catch below exits with status 1.
			String updateId = args[0];
			boolean isMain = false;
			if(updateId.equals("UpgradeMain_01"))
			{
				isMain = true;
			}

			ExtractFiles upgrade =  new ExtractFiles();
			upgrade.doWork(isMain);

			System.exit(0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}

	private void doWork(boolean isMain) throws Exception
	{
		backupBaFiles();
		backupFocalFiles();
		backupDdmls();
		try
		{
			UpgradeFileExtract extract = new UpgradeFileExtract(isMain);
			extract.extractSelfExtract("psin_ba");
			// BA files are restored right after the psin_ba extract and before extractAll, so the
			// remaining extraction runs with the saved BA configuration back in place.
			recoverBaFiles();
			extract.extractAll();
		}
		catch(Exception e)
		{
			// If the restore in the try block already ran, the cleared flag makes this call return
			// at once.
			recoverBaFiles();
			recoverFocalFiles();
			throw e;
		}
	}

	private void backupDdmls() throws Exception
	{
		String targetFolder = "products/dbms/files/tables_definition_BEFORE_951/";
		String indication = targetFolder + "complete.ind";
		// complete.ind is written only after every file is copied, so a rerun skips the backup
		// only when an earlier one finished; a partial backup is redone.
		if((new File(indication)).exists())
		{
			return;
		}

		(new File(targetFolder)).mkdirs();

		String sourceFolder = "products/dbms/files/tables_definition/";

		copyFiles(sourceFolder, targetFolder);

		FileOutputStream out = new FileOutputStream(indication);
		out.close();
	}

	private void copyFiles(String sourceFolder, String targetFolder) throws Exception
	{
		// Only plain files directly in the folder are copied, not subfolders. sourceFolder must
		// end with '/' because file names are appended to it directly.
		File files[] = (new File(sourceFolder)).listFiles();
		for(File file: files)
		{
			if(file.isFile())
			{
				copyFile(sourceFolder + file.getName(), targetFolder + file.getName());
			}
		}
	}

	private void copyFile(String source, String target) throws Exception
	{
		File from = new File(source);
		File to = new File(target);

		FileInputStream in = new FileInputStream(from);
		FileOutputStream out = new FileOutputStream(to);

		byte [] buffer = new byte[64*1024*1024];
		int n;
		while((n = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, n);
		}

		in.close();
		out.close();

		//set the same time stamp
		to.setLastModified(from.lastModified());
	}

	/**
	 * Copies a file or a whole directory tree, overwriting existing targets. For a file, the part
	 * of toPath before its last '/' is created first: a/b/c.xml creates a/b, and a path without
	 * '/' creates no folder.
	 */
	public void copyFileRecursive(String fromPath, String toPath) throws Exception
	{
		File fromFile = new File(fromPath);

		if(!fromFile.exists())
		{
			throw new Exception("file " + fromFile.getAbsolutePath() + " does not exists");
		}

		if(fromFile.isFile())
		{
			//has to be file
			int folderPosition = toPath.lastIndexOf('/');
			if(folderPosition != -1)
			{
				String toFolder = toPath.substring(0, folderPosition);
				File parent = new File(toFolder);
				parent.mkdirs();
			}
			copyFile(fromPath, toPath, true, false);
			return;
		}
		else
		{
			//has to be directory
			new File(toPath).mkdirs();

			String [] children = (new File(fromPath)).list();
			for(int currentChild = 0; currentChild < children.length; currentChild++)
			{
				String currentName = children[currentChild];
				//recursive copy each sub directory
				copyFileRecursive(fromPath + "/" + currentName, toPath + "/" + currentName);
			}
		}
	}

	private void backupBaFiles() throws Exception
	{
		backupFile("infra/listener/etc/listener_ports.xml");
		backupFile("infra/listener/etc/crypt/crypt.xml");
		backupFile("infra/passwords/settings.xml");
		backupFile("infra/rsa/public_key.rsa");
		backupFile("infra/psin_service/authentication.xml");
		m_restoreBaFileIsNeeded = true;
	}

	private void backupFocalFiles() throws Exception
	{
		backupFile("products/i3fp/bin/psin_i3fp_init.xml");
		backupFile("products/gui/website/bin/psin_gui_init.xml");
	}

	private void recoverBaFiles() throws Exception
	{
		if(!m_restoreBaFileIsNeeded)
		{
			return;
		}
		restoreFile("infra/listener/etc/listener_ports.xml");
		restoreFile("infra/listener/etc/crypt/crypt.xml");
		restoreFile("infra/passwords/settings.xml");
		restoreFile("infra/rsa/public_key.rsa");
		restoreFile("infra/psin_service/authentication.xml");
		m_restoreBaFileIsNeeded = false;
	}

	private void recoverFocalFiles() throws Exception
	{
		restoreFile("products/gui/website/bin/psin_gui_init.xml");
		restoreFile("products/i3fp/bin/psin_i3fp_init.xml");
	}

	/**
	 * An existing backup is never overwritten, so a rerun keeps the first backup taken.
	 */
	private void backupFile(String path) throws Exception
	{
		System.out.println("backuping file " + path);
		copyFile(path, path + SUFFIX, false, false);
	}

	/**
	 * This overwrites the live file and deletes the backup, so a later run takes a fresh one.
	 */
	private void restoreFile(String path) throws Exception
	{
		System.out.println("restoring file " + path);
		copyFile(path + SUFFIX, path, true, true);
	}

	/**
	 * Any failure, including a missing source, is rethrown with both paths in the message; a
	 * successful copy also carries over the source's modification time.
	 */
	private void copyFile(String sourcePath, String destinationPath, boolean overrideExistance, boolean deleteSourceFileAfterCopy) throws Exception
	{
		try
		{
			File from = new File(sourcePath);
			File to = new File(destinationPath);
			if(!overrideExistance)
			{
				if(to.exists())
				{
					return;
				}
			}
			FileInputStream in = new FileInputStream(from);
			FileOutputStream out =  new FileOutputStream(to);
			copyTo(in , out);
			to.setLastModified(from.lastModified());
			if(deleteSourceFileAfterCopy)
			{
				from.delete();
			}
		}
		catch(Exception e)
		{
			throw new Exception("failed copying file (" + sourcePath + ") to (" + destinationPath + ")", e);
		}
	}

	/**
	 * Closes both streams, also when the copy fails. A null out just drains and closes in.
	 */
	public void copyTo(InputStream in , OutputStream out) throws Exception
	{
		try
		{
			byte [] buffer = new byte[64000];

			int n;
			while((n = in.read(buffer))!= -1)
			{
				if(out != null)
				{
					out.write(buffer, 0, n);
					out.flush();
				}
			}
			in.close();
			if(out != null)
			{
				out.close();
			}
		}
		catch(Exception e)
		{
			try { in.close(); } catch(Exception ignored) { }
			if(out != null)
			{
				try { out.close(); } catch(Exception ignored) { }
			}
			throw new Exception("error copy stream", e);
		}
	}
}
