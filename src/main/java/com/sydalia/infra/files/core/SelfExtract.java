/*
 * Builds a self-extracting package by running the local psin_fm tool with -selfextractnorsa. The
 * tool is given the target OS's pssunzip binary, the package file, the basic file, and the zip and
 * unzip utilities. It decides success only by searching the tool's combined output for a fixed
 * text.
 */
package com.sydalia.infra.files.core;

import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.zip.EnhancedZipFile;

public class SelfExtract
	{
	public static final String FM_SUCCESS = "Successfully completed";
	
	public static void createSelfExtract(OsType targetOs, String packageFile, String basicFile) throws PssInternalException
		{
		LocalOsDetails os = new LocalOsDetails();
		
		// Relative to the working directory, using the local OS separator and ending in one, so
		// the tool name can be appended directly.
		String path = "." + os.getPathSeparator() + "infra" + os.getPathSeparator() + "bin" + os.getPathSeparator();
		String zip = EnhancedZipFile.getZipUtil();
		String unzip = EnhancedZipFile.getUnZipUtil();
		
		// Only the pssunzip path depends on the target OS, through its package name and its
		// flavor's binary extension; the rest is fixed text joined with single spaces.
		String basicSelfExtract = "./products/i3fp/fm" + "/" + targetOs.getPackageName() + "/pssunzip" + targetOs.getOsFlavor().getBinaryExtension() + " " + packageFile + " " + basicFile + " " + zip + " " + unzip;
		String commandLine = path + "psin_fm" + os.getBinaryExtension() + " -selfextractnorsa " + basicSelfExtract;
		CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(commandLine);
		command.run();
		
		String result = command.getAllResult();
		// The exit status is not looked at: any output that contains this text counts as success.
		if (result.contains(FM_SUCCESS))
			return;

		InfraException e = new InfraException(null, "create self extract failed, result is: " + result);
		// The full command line is attached to the exception so the log shows exactly what was
		// run.
		e.addLogAdditionalParameter(commandLine);
		throw e;
		}
	}
