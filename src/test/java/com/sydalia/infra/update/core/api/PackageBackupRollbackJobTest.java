/*
 * Builds a small update package on disk and runs it through a FilesHandler for the main
 * infrastructure's installed db server. The package has one entry that overwrites an existing file
 * and one that creates a new file. The calls must come in this order: backup before extract, then
 * transfer, then extract, then ExtractedFile's rollback through the same handler. The backup is
 * what lets the rollback bring back the "before" content. The test's only shared state is the
 * working directory, since fixdir and fix_all.zip are relative paths, plus the main server started
 * once for the class.
 */
package com.sydalia.infra.update.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An update package on the main server's own listener, as an update with rollback support handles
 * it: the files it replaces are backed up, it is sent and extracted, and the rollback deletes what
 * it extracted and restores the backup.
 */
public class PackageBackupRollbackJobTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// Runs once before any test, because the handler below works against the main server's own
		// listener.
		MainServerTestSupport.start();
	}

	@Test
	public void theRollbackRestoresWhatThePackageReplacedAndRemovesWhatItAdded() throws Exception
	{
		Path replaced = Paths.get("fixdir/replaced.txt");
		Path added = Paths.get("fixdir/added.txt");
		Files.createDirectories(replaced.getParent());
		// Only replaced.txt exists before extraction; added.txt is never created here, so its
		// presence after rollback would mean the rollback left it behind.
		Files.write(replaced, "before".getBytes(StandardCharsets.UTF_8));
		File pack = new File("fix_all.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack)))
		{
			for (Path file : new Path[] {replaced, added})
			{
				// Entry names are the same relative paths, so the extraction asserted below writes
				// over fixdir/replaced.txt and creates fixdir/added.txt.
				zip.putNextEntry(new ZipEntry(file.toString()));
				zip.write("from the package".getBytes(StandardCharsets.UTF_8));
			}
		}

		FilesHandler handler = new FilesHandler(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer());
		// The backup takes the package's local path, while the transfer sends it under its bare
		// name and the extract refers to that transferred name.
		handler.backupFilesBeforeExtract(pack.getPath(), FileExtractEventType.UPDATE);
		handler.transferFile(pack.getPath(), pack.getName());
		handler.extractFile(pack.getName(), true, null, FileExtractEventType.UPDATE);
		// Confirms the extraction really replaced the file, so the next assertion shows the
		// rollback restored it.
		assertEquals("from the package", new String(Files.readAllBytes(replaced), StandardCharsets.UTF_8));

		// A fresh ExtractedFile for the same package runs the rollback through the handler that
		// made the backup.
		new ExtractedFile(pack, true).rollback(handler);
		assertEquals("before", new String(Files.readAllBytes(replaced), StandardCharsets.UTF_8));
		assertFalse(Files.exists(added));
	}
}
