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
	
	/**
	 * Builds a self-extracting package by running the local psin_fm tool on the target's pssunzip
	 * binary.
	 */
	public static void createSelfExtract(OsType targetOs, String packageFile, String basicFile) throws PssInternalException
		{
		LocalOsDetails os = new LocalOsDetails();
		
		// The tool path uses the local separator and binary extension, while the target path uses
		// "/" and the target OS extension.
		String path = new StringBuilder(".").append(os.getPathSeparator()).append("infra").append(os.getPathSeparator()).append("bin").append(os.getPathSeparator()).toString();
		String zip = EnhancedZipFile.getZipUtil();
		String unzip = EnhancedZipFile.getUnZipUtil();
		
		String basicSelfExtract = new StringBuilder("./products/i3fp/fm").append("/").append(targetOs.getPackageName()).append("/pssunzip").append(targetOs.getOsFlavor().getBinaryExtension()).append(" ").append(packageFile).append(" ").append(basicFile).append(" ").append(zip).append(" ").append(unzip).toString();
		String commandLine = new StringBuilder(path).append("psin_fm").append(os.getBinaryExtension()).append(" -selfextractnorsa ").append(basicSelfExtract).toString();
		CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(commandLine);
		command.run();
		
		String result = command.getAllResult();
		// Success is judged only by this text in the output, not by the exit status.
		if (result.contains(FM_SUCCESS))
			return;

		// The full output goes into the message and the command line is attached for the log.
		InfraException e = new InfraException(null, new StringBuilder("create self extract failed, result is: ").append(result).toString());
		e.addLogAdditionalParameter(commandLine);
		throw e;
		}
	}
