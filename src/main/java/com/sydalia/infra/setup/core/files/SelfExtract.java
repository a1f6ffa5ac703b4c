/*
 * Builds a self-extracting package by running the local psin_fm tool with -selfextractnorsa. It
 * passes the target OS's pssunzip binary, the tar file, the shell script and the zip and unzip
 * utility names. Success is judged only by the success text in the tool's output.
 */
package com.sydalia.infra.setup.core.files;

import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.zip.EnhancedZipFile;

public class SelfExtract
{

    // Static members

    public static final String FM_SUCCESS = "Successfully completed";

    /**
     * Throws InfraException when the tool's output lacks FM_SUCCESS.
     */
    public static void createSelfExtract( OsType targetOs, String tarfile, String shellscript )
            throws PssInternalException
    {
        LocalOsDetails os = new LocalOsDetails();
        // Relative to the working directory: with "/" as the separator this gives "./infra/bin/".
        String binPath = "." + os.getPathSeparator() + "infra" + os.getPathSeparator() + "bin"
                + os.getPathSeparator();
        String pssunzip = EnhancedZipFile.getZipUtil();
        String pssuntar = EnhancedZipFile.getUnZipUtil();
        String targetOSString = targetOs.getPackageName();
        String targetOSBinaryPs = targetOs.getOsFlavor().getBinaryExtension();

        // The products path is joined with "/" regardless of the local separator, unlike binPath.
        String commandLine = binPath + "psin_fm" + os.getBinaryExtension()
                + " -selfextractnorsa "
                + "./products/i3fp/fm" + "/"
                + targetOSString + "/pssunzip"
                + targetOSBinaryPs + " "
                + tarfile + " "
                + shellscript + " "
                + pssunzip + " "
                + pssuntar;

        CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles( commandLine );

        command.run();

        String result = command.getAllResult();

        // Success is decided only by whether FM_SUCCESS appears anywhere in the combined output.
        if ( result.contains( FM_SUCCESS ) )
        {
            return;
        }
        // The exception message carries the full output, and the command line is attached as a log
        // parameter.
        InfraException exception = new InfraException( null, "create self extract failed, result is: "
                + result );
        exception.addLogAdditionalParameter( commandLine );
        throw exception;
    }
}
