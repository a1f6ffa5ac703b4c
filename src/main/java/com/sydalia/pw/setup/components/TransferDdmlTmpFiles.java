/*
 * Copies one product's files from the tmp folder into the tables-definition folder as a standalone
 * step driven by parameters on standard input. main reads the parameters first, storing
 * productCode in a static field, and then calls transferFiles, which builds its two file-name
 * filters from that field, so the order matters. Results go to standard output as "+OK" or as
 * "+FAIL" with a numbered message, whose %placeholders% are filled by the "+PARAM name=value"
 * lines that follow.
 */
package com.sydalia.pw.setup.components;

import com.sydalia.shared.util.backup.BackupService;
import com.sydalia.shared.util.install.ParametersReader;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;

public class TransferDdmlTmpFiles
{
	/**
	 * Set only by setInputParameters and read by transferFiles, so it stays null until the
	 * parameters are parsed.
	 */
	private static String	productCode		= null;
	public static final String	DDMLS_FOLDER	= "./products/dbms/files/tables_definition/";
	public static final String	ETC_FOLDER		= "./products/dbms/files/tmp/";

	public static void main(String[] args)
	{
		try
		{
			PrintStream ps = System.out;

			// setInputParameters has already printed its own failure lines, so main just returns.
			if (!setInputParameters(System.in, ps))
				return;

			if (!transferFiles(ps, ETC_FOLDER, DDMLS_FOLDER))
				return;

			System.out.println("+OK");

			return;
		}
		catch (Exception e)
		{
			System.out.println("+FAIL");
			System.out.println("+17302:Error while  file transfer from tmp folder to table_definition folder because of  %reason%");
			System.out.println("+PARAM reason=" + e.getMessage());
			return;
		}
	}

	private static boolean transferFiles(PrintStream out, String sourcePath, String targetPath)
	{
		FileInputStream input = null;
		FileOutputStream output = null;
		try
		{
			// Copy control files
			File ddmlFile = new File(sourcePath);
			File[] controlListOfFiles =
					ddmlFile.listFiles((new BackupService()).new FileNameFilterImplementation(EnhancedString.lower(productCode) + "_"));
			// listFiles returns null if the source folder is missing, and sorting null throws, so
			// that case ends in the "+FAIL" branch below; otherwise files are copied in name
			// order.
			Arrays.sort(controlListOfFiles);
			for (int j = 0; j < controlListOfFiles.length; j++)
			{
				File source =
						new File(sourcePath.toString() + (controlListOfFiles[j].getName()).toString());
				input = new FileInputStream(source);

				File target =
						new File(targetPath.toString() + (controlListOfFiles[j].getName()).toString());
				output = new FileOutputStream(target);

				int b;
				// Copies byte by byte until read returns -1 at end of stream; FileOutputStream
				// truncates any existing target first.
				while ((b = input.read()) != -1)
				{
					output.write(b);
				}
				output.close();
				input.close();
			}

			// Copy DDMLs files
			File[] ddmlListOfFiles =
					ddmlFile.listFiles((new BackupService()).new FileNameFilterImplementation("ps_" + EnhancedString.lower(productCode)
							+ "_"));
			// Second pass, with "ps_" placed before the lowercased product code in the filter; the
			// copy loop is the same.
			Arrays.sort(ddmlListOfFiles);
			for (int j = 0; j < ddmlListOfFiles.length; j++)
			{
				File source =
						new File(sourcePath.toString() + (ddmlListOfFiles[j].getName()).toString());
				input = new FileInputStream(source);

				File target =
						new File(targetPath.toString() + (ddmlListOfFiles[j].getName()).toString());
				output = new FileOutputStream(target);

				int b;
				while ((b = input.read()) != -1)
				{
					output.write(b);
				}
				output.close();
				input.close();
			}

			return true;

		}
		catch (Exception e)
		{
			System.out.println("+FAIL");
			System.out.println("+17302:Error while transfer file because: %reason%");
			System.out.println("+PARAM reason=" + e.getMessage());

			return false;
		}
		finally
		{
			// Closes whichever streams were open when an exception stopped a copy, ignoring close
			// errors so the returned result stands.
			try
			{
				if (input != null)
					input.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				if (output != null)
					output.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	private static boolean setInputParameters(InputStream in, PrintStream out)
	{
		Hashtable<String, String> parameters = ParametersReader.parseParameters(in, out);

		if (parameters == null)
		{
			out.println("+FAIL");
			out.println("+17300:Error getting  parameters from std input for transfer ddml tmp files");
			return false;
		}

		// dbms is only checked for presence; its value is not used here.
		if (parameters.get("dbms") == null)
		{
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter= dbms");
			out.println("+PARAM module=transfer ddml tmp file");
			return false;
		}

		// The assignment inside the test stores productCode for transferFiles.
		if ((productCode = parameters.get("productCode")) == null)
		{
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter= productCode ");
			out.println("+PARAM module=transfer ddml tmp file");
			return false;
		}

		return true;
	}
}
