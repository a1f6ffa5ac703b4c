/*
 * Copies a product's files from the dbms tmp folder into the tables_definition folder. main first
 * reads parameters from standard input, which stores the product code in a static field.
 * transferFiles then lists the tmp folder twice, with filters built from that code, and copies
 * each match byte by byte to a file of the same name in the target. Every outcome is reported on
 * standard output as +OK, or as +FAIL followed by a coded message and +PARAM values that fill its
 * placeholders.
 */
package com.sydalia.shared.util;

import com.sydalia.shared.util.backup.BackupService;
import com.sydalia.shared.util.install.ParametersReader;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Copies the product's table definition files from the dbms tmp folder to the tables_definition folder.
 */
public class TransferDDMLTmpFiles {

	/**
	 * Null until setInputParameters succeeds, so transferFiles must run after it.
	 */
	private static String productCode = null;

	/* The PATH for DDMLS_FOLDER */
	public static final String DDMLS_FOLDER  = "./products/dbms/files/tables_definition/";

	/*  The PATH for infra etc   */
	public static final String ETC_FOLDER  = "./products/dbms/files/tmp/";
	
    public static void main(String args[])
    {
    	try
    	{
			/* read parameters from std input */
			PrintStream ps = System.out;
    
		    if (!setInputParameters(System.in,ps))
		        return;
		    
        	// Both steps print their own +FAIL block before returning false, so main just stops
        	// without printing +OK.
        	if (!transferFiles(ps,ETC_FOLDER,DDMLS_FOLDER))
		        return;
    	}
   		catch(Exception e)
		{
   			// Catches what escapes the steps; the %reason% placeholder is filled by the +PARAM
   			// line that follows.
   			System.out.println("+FAIL");
			System.out.println("+17302:Error while  file transfer from tmp folder to table_definition folder because of  %reason%");
   			System.out.println("+PARAM reason=" + e.getMessage());
   			return;
		}
    
    	//  Output message to notify that return code is 'success'
		System.out.println("+OK");
    }

    private static boolean transferFiles(PrintStream out, String sourcePath, String targetPath )
    {
  	   	FileInputStream input = null;
		FileOutputStream output = null;

		try
	    {
	         //copy the product's files from sourcePath folder to targetPath folder

			File ddmlFile = new File(sourcePath);
			// The filter gets the lower-cased code plus an underscore, e.g. productCode ABC gives
			// abc_. If the folder cannot be listed, listFiles returns null and the sort throws,
			// which ends in the catch below.
			File controlListOfFiles[] = ddmlFile. listFiles (( new BackupService()).new FileNameFilterImplementation(EnhancedString.lower(productCode) + "_"));
			File source,target;
			int b;

	        Arrays.sort(controlListOfFiles);

	        for (int j = 0; j < controlListOfFiles.length; j++) {

		        // Paths are built by plain concatenation, so both folder arguments must end with a
		        // separator, as the two constants do.
		        source = new File(sourcePath + controlListOfFiles[j].getName().toString());
		        input = new FileInputStream(source);

		        target = new File(targetPath+controlListOfFiles[j].getName().toString());
				output = new FileOutputStream(target);

		        //Read from input stream
				while ((b = input.read()) != -1)
	    		  output.write(b);

				// Each pair is closed before the next file opens. After an exception only the
				// latest pair is closed by the catch, and files already copied stay in place.
				output.close();
				input.close();
		    }

			// Second pass with the ps_ prefix ahead of the same code, e.g. ps_abc_.
			File ddmlListOfFiles[] = ddmlFile. listFiles (( new BackupService()).new FileNameFilterImplementation("ps_" + EnhancedString.lower(productCode) + "_"));

			Arrays.sort(ddmlListOfFiles);

			for (int j = 0; j < ddmlListOfFiles.length; j++) {

				source = new File(sourcePath + ddmlListOfFiles[j].getName().toString());
				input = new FileInputStream(source);

				target = new File(targetPath + ddmlListOfFiles[j].getName().toString());
				output = new FileOutputStream(target);

				//Read from input stream
				while ((b = input.read()) != -1)
					output.write(b);

				output.close();
				input.close();
			}

			return true;
	    }
     	catch(Exception e)
		{
     		System.out.println("+FAIL");
			System.out.println("+17302:Error while transfer file because: %reason%");
     		System.out.println("+PARAM reason=" + e.getMessage());
     		closeQuietly(output);
     		closeQuietly(input);
     		return false;
		}
    }

    private static void closeQuietly(Closeable c)
    {
    	if (c == null)
    		return;
    	try
    	{
    		c.close();
    	}
    	catch (IOException e)
    	{
    	}
    }

   	/**
   	 * Checks the parsed parameters in order and prints a coded +FAIL for the first problem; dbms
   	 * must be present but is not kept.
   	 */
   	private static boolean setInputParameters(InputStream in, PrintStream out)
   	{
   		Hashtable<String,String> parameters = ParametersReader.parseParameters(in,out);

   		if (parameters == null)
   		{
   			out.println("+FAIL");
   			out.println("+17300:Error getting  parameters from std input for transfer ddml tmp files");
   			return false;
   		}

   		if (parameters.get("dbms") == null)
   		{
   			out.println("+FAIL");
   			out.println("+17301:Error getting %parameter% for %module%");
   			out.println("+PARAM parameter= dbms");
   			out.println("+PARAM module=transfer ddml tmp file");
   			return false;
   		}

   		// The static productCode is assigned inside the test, so a successful return leaves it set
   		// for transferFiles.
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
