/*
 * Handles a support service call that ignores its request body and writes to
 * support/server_data/date_sorted_files.txt a listing of files under the working directory, built
 * by SortedFilesList from ".", then replies "+OK".
 */
package com.sydalia.infra.supportfiles.requests;

import com.sydalia.infra.supportfiles.core.listfiles.SortedFilesList;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import java.io.PrintStream;

public class RequestListSortedFiles implements ServerClassInterface
{
	static public final String SERVICE_ID = "in-support-list-files";
	
	@Override
	public void serverClassFunction(ServerClassDataInterface scdi) throws Exception
	{
		EnhancedInputStream eis = new EnhancedInputStream(scdi.getInputStream());
		// The body carries no parameters; it is read to the end and discarded.
		eis.copyToNull();
		
		EnhancedFile f = new EnhancedFile("support/server_data/date_sorted_files.txt");
		f.createFoldersForFile();
		
		SortedFilesList sfl = new SortedFilesList(".");
		// try-with-resources closes the file before the reply is written, so the file is complete
		// when "+OK" is sent.
		try (PrintStream ps = f.getUtf8PrintStream(false))
		{
			sfl.print(ps);
		}
		
		scdi.getOutputStream().write("+OK\n".getBytes("UTF-8"));
	}
}
