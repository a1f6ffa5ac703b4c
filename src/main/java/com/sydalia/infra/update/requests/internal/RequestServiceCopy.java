/*
 * Reads a file name sent by the client, turns forward slashes into backslashes, and rejects names
 * that start at the root, contain "..", contain a colon, or contain shell metacharacters. It then
 * runs a batch script on that name and waits for it to finish. Any non-blank script output is
 * thrown as an InfraException. Only silent runs report completion through a ScriptOutputHandler in
 * setup mode.
 */
package com.sydalia.infra.update.requests.internal;

import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;

public class RequestServiceCopy implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-service-copy";

	// characters the command shell would interpret inside the batch command line
	private static final String SHELL_META_CHARS = "&|<>^\"%";

	@Override
	public void serverClassFunction( ServerClassDataInterface myData ) throws Exception
	{
		EnhancedInputStream is = new EnhancedInputStream( myData.getInputStream() );
		String fileName = is.loadToString();

		// Converting before the check means the check tests the same form the script receives,
		// e.g. "a/b.txt" becomes "a\b.txt".
		fileName = new EnhancedString( fileName ).replaceAll( "/", "\\" );
		checkFileSecure( fileName );

		Command command = new Command( "infra\\bin\\psin_service_copy.bat " + fileName );
		command.run();
		// Waiting first lets getAllResult hold the script's whole output for checkResult.
		command.waitForCompletion();
		String result = command.getAllResult();

		checkResult( result );

		ScriptOutputHandler outputHandler = new ScriptOutputHandler();
		outputHandler.setOutput( myData.getOutputStream() );
		outputHandler.setSetupMode( true );
		outputHandler.done();
	}

	private void checkResult( String result ) throws PssInternalException
	{
		// Whitespace-only output such as "\r\n" trims to length 0 and counts as success.
		if( result.trim().length() == 0 ) return;

		InfraException e = new InfraException( 21355, "copy service failed more details:" + result );
		e.setParameter( "internal", result );
		throw e;
	}

	private void checkFileSecure( String fileName ) throws PssInternalException
	{
		// Because slashes were already converted, "/etc" arrives here as "\etc" and fails the
		// leading-backslash test.
		if( fileName.startsWith( "\\" ) || fileName.contains( ".." ) || fileName.contains( ":" ) || containsShellMetaChars( fileName ) )
		{
			InfraException e = new InfraException( 21354, "file name is not secure:" + fileName );
			e.setParameter( "file-name", fileName );
			throw e;
		}
	}

	private boolean containsShellMetaChars( String fileName )
	{
		for( int i = 0; i < fileName.length(); i++ )
		{
			if( SHELL_META_CHARS.indexOf( fileName.charAt( i ) ) != -1 ) return true;
		}
		return false;
	}
}
