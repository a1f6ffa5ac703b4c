/*
 * Extracts entries from an existing zip archive to disk, and builds new archives either in process
 * or through an external zip program. Extraction goes through extractWorker, which opens the
 * archive, walks its entries and passes each chosen one to extractEntry. extractEntry works out
 * the target path and, through verifyInsideFolder, rejects any path that leaves the destination
 * folder. Building keeps state: createNew opens the shared output stream, addFileToZip and
 * addFolderToZip append entries to it, and close must come last to finish the archive. Calling an
 * add method before createNew finds m_zipOutputStream still null. runZipCommand instead runs the
 * zip binary that getZipUtil locates under the root folder.
 */
package com.sydalia.shared.util.zip;

import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class EnhancedZipFile
{
	/**
	 * Path of the archive, fixed at construction. Extraction reads it and createNew writes it.
	 */
	private String m_zipFileName;
	/**
	 * Set only by createNew. It stays open until close, so every add call writes into the same
	 * archive.
	 */
	private ZipOutputStream m_zipOutputStream;

	public EnhancedZipFile(String zipFileName)
	{
		m_zipFileName = zipFileName;
	}

	/**
	 * Extracts the one entry whose name equals fileInZipFile once backslashes become forward
	 * slashes on both sides, so "docs\\a.txt" finds entry "docs/a.txt". It throws if no entry
	 * matches.
	 */
	public void extractFile(String fileInZipFile, String toPath) throws PssInternalException
	{
		extractWorker(fileInZipFile, toPath);
	}

	/**
	 * With toPath null, each target comes from its entry name and is checked against the current
	 * directory ".".
	 */
	public void extractAll() throws PssInternalException
	{
		extractWorker(null, null);
	}

	public void extractAll(String toPath) throws PssInternalException
	{
		extractWorker(null, toPath);
	}

	/**
	 * A null fileInZipFile selects every entry, and a non-null one stops at the first match. Any
	 * exception is wrapped in PssInternalException, including the IOException from
	 * verifyInsideFolder, so one rejected entry aborts the whole run.
	 */
	private void extractWorker(String fileInZipFile, String toPath) throws PssInternalException
	{
		try (ZipFile zipFile = new ZipFile(m_zipFileName))
		{
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				if (fileInZipFile != null)
				{
					fileInZipFile = StringUtil.findAndReplace(fileInZipFile, "\\", "/");
					String entryName = StringUtil.findAndReplace(entry.getName(), "\\", "/");
					if (entryName.equals(fileInZipFile))
					{
						extractEntry(toPath, entry, zipFile);
						zipFile.close();
						return;
					}
				}
				else
				{
					extractEntry(toPath, entry, zipFile);
				}
			}

			zipFile.close();
		}
		catch (Exception e)
		{
			throw new PssInternalException("Failed to unzip file " + m_zipFileName + ".", e);
		}

		// Reached only when a specific name was requested and the loop ended without a match,
		// because a match returns from inside the try.
		if (fileInZipFile != null)
		{
			throw new PssInternalException("file " + fileInZipFile + " not found in zip file "
																		 + m_zipFileName);
		}
	}

	/**
	 * With toPath "out" and entry "docs/a.txt", the target is "out/docs/a.txt" and the containment
	 * base is "out/". A directory entry gets a single-level mkdir. A file entry first gets its
	 * parent folders, then is overwritten, not appended.
	 */
	private void extractEntry(String toPath, ZipEntry entry, ZipFile zipFile) throws Exception
	{
		String targetFileName;
		if (toPath == null)
		{
			targetFileName = new EnhancedFile(entry.getName()).getStandardName(true, false);
		}
		else
		{
			targetFileName = toPath + "/" + entry.getName();
		}

		// The check runs before anything is created. For entry "../x" under "out", "out/../x"
		// resolves beside "out", so nothing is written for it.
		verifyInsideFolder(toPath == null ? "." : toPath + "/", targetFileName, entry.getName());

		if (entry.isDirectory())
		{
			new File(targetFileName).mkdir();
		}
		else
		{
			new EnhancedFile(targetFileName).createFoldersForFile();
			try (FileOutputStream fout = new FileOutputStream(targetFileName, false))
			{
				EnhancedInputStream ein = new EnhancedInputStream(zipFile.getInputStream(entry));
				ein.copyTo(fout);
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Adding the separator to
	 * the base stops "/data/out2" from passing as inside "/data/out". A target equal to the base
	 * itself is allowed.
	 */
	private static void verifyInsideFolder(String baseFolder, String targetFileName, String entryName)
		throws IOException
	{
		String basePath = new File(baseFolder).getCanonicalPath();
		String targetPath = new File(targetFileName).getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix))
		{
			throw new IOException("zip entry " + entryName + " is outside of folder " + basePath);
		}
	}

	public void createNew() throws PssInternalException
	{
		// Parent folders must exist before the output stream can be opened on the archive path.
		new EnhancedFile(m_zipFileName).createFoldersForFile();
		m_zipOutputStream = new ZipOutputStream(new EnhancedFile(m_zipFileName).getOuputStream());
	}

	/**
	 * The entry takes its size and modification time from the file on disk.
	 */
	public void addFileToZip(String filePath, String pathInZip) throws PssInternalException
	{
		ZipEntry entry = new ZipEntry(pathInZip);
		File file = new File(filePath);
		entry.setSize(file.length());
		entry.setTime(file.lastModified());

		try
		{
			m_zipOutputStream.putNextEntry(entry);
		}
		catch (IOException e)
		{
			throw new InfraException(e, "failed creating entry for " + filePath + " as " + pathInZip);
		}

		EnhancedInputStream input = new EnhancedInputStream(new EnhancedFile(filePath).getInputStream());
		// The zip stream is shared by every later entry, so the copy must not close it. Only
		// close() ends it.
		input.setCloseOutputOnEnd(false);
		input.copyTo(m_zipOutputStream);
	}

	public void addFolderToZip(String path, String pathInZip) throws PssInternalException
	{
		addFolderToZip(path, pathInZip, null, null);
	}

	/**
	 * Recurses into every directory, whatever the filters, so empty folders produce no entries.
	 * Filters are regular expressions tested with String.matches against the whole disk path, not
	 * the name in the zip. Exclude beats include. With path "src" and pathInZip "", the file
	 * "src/a/b.txt" is stored as "a/b.txt".
	 */
	public void addFolderToZip(String path, String pathInZip,
														 String excludePattern, String includePattern) throws PssInternalException
	{
		File[] files = new File(path).listFiles();
		// listFiles returns null when the path does not exist or is not a directory.
		if (files == null)
		{
			throw new InfraException(null, "path " + path + " does not exist");
		}

		for (File file : files)
		{
			String filePathInZip;
			if (pathInZip.length() > 0)
			{
				filePathInZip = pathInZip + "/" + file.getName();
			}
			else
			{
				filePathInZip = file.getName();
			}

			if (file.isDirectory())
			{
				addFolderToZip(file.getPath(), filePathInZip, excludePattern, includePattern);
			}
			else
			{
				if ((excludePattern == null || !file.getPath().matches(excludePattern)) &&
						(includePattern == null || file.getPath().matches(includePattern)))
				{
					addFileToZip(file.getPath(), filePathInZip);
				}
			}
		}
	}

	/**
	 * Finishes and closes the archive opened by createNew. Call it once, after the last add.
	 */
	public void close() throws PssInternalException
	{
		try
		{
			m_zipOutputStream.close();
		}
		catch (IOException e)
		{
			throw new InfraException(e, "failed closing zip file " + m_zipFileName);
		}
	}

	/**
	 * Both paths are made absolute first because the command then runs with sourceFolder as its
	 * working folder. Options "-9 -r -q" ask for maximum compression, recursion and quiet output
	 * over "*" in that folder.
	 */
	public static void runZipCommand(String sourceFolder, String targetZip) throws PssInternalException
	{
		targetZip = new File(targetZip).getAbsolutePath();
		sourceFolder = new File(sourceFolder).getAbsolutePath();
		String commandLine = getZipUtil() + " -9 -r -q " + targetZip + " *";
		CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(commandLine);
		command.setWorkingFolder(sourceFolder);
		command.run();
		String result = command.getAllResult();
		// With -q the tool prints nothing on success, so any non-blank output counts as an error.
		// The command line is attached to the exception's log parameters.
		if (result.trim().length() > 0)
		{
			InfraException e = new InfraException(null, "error from zip command: " + result);
			e.addLogAdditionalParameter(commandLine);
			throw e;
		}
	}

	/**
	 * Builds root/infra/utils/zip plus the OS flavour's binary extension, joined with the local OS
	 * separator.
	 */
	public static String getZipUtil() throws PssInternalException
	{
		LocalOsDetails os = new LocalOsDetails();
		String command = CommunicationRootFolder.getRootFolder() + os.getPathSeparator() +
			"infra" + os.getPathSeparator() +
			"utils" + os.getPathSeparator() + "zip" + os.getOsFlavor().getBinaryExtension();
		return command;
	}

	/**
	 * Same layout as getZipUtil, but for the unzip binary.
	 */
	public static String getUnZipUtil() throws PssInternalException
	{
		LocalOsDetails os = new LocalOsDetails();
		String command = CommunicationRootFolder.getRootFolder() + os.getPathSeparator() + 
			"infra" + os.getPathSeparator() + 
			"utils" + os.getPathSeparator() + "unzip" + os.getOsFlavor().getBinaryExtension();
		return command;
	}
}
