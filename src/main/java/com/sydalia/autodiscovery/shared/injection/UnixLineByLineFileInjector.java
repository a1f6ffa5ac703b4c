package com.sydalia.autodiscovery.shared.injection;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.session.HostsTransportCache;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.session.SessionContext;
import com.sydalia.autodiscovery.shared.session.StreamSession;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.logger.Level;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import org.eclipse.angus.mail.util.UUEncoderStream;

/**
 * The <code> UnixLineByLineFileInjector </code> injects the file line by line.
 * <BR> For ASCII files: the file is sent line by line.
 * <BR> For Binary files: each such file is uuencoded into an ascii file,
 * the ascii file is sent line by line, and then decoded back on
 * the remote machine (using the uudecode program).
 */
public class UnixLineByLineFileInjector extends AbstractFileInjector
{
	//The file name that the UUDecoded files on the remote machine will be stored in, 
	//this file will be renamed into its name
	private static String DECODER_BUFFER_FILE_NAME = "encoder.buf";
	
	//The END token of the AD feature. 
	private static final String INJECTION_END_TOKEN = "AD-END"; 
	
	//The special characters. Each one of them has to be escaped when injecting the file content,
	//because the 'cat' here-document undergoes shell substitution:
	//e.g. a '$' in the content is sent as '\$'.
	private static final String SPECIAL_CHARACTERS = "$\\`";	
	
	
	//the secondary prompt. the 'cat' command completes when getting this secondary prompt following by the end token in a newline and the regular primary prompt.
	private static final char LBL_SECONDARY_PROMPT = '1';
	
	//the time to sleep until polling for the prompts
	private static final int WAIT_FOR_PROMPT_SLEEP_INTERVAL = 2;	//count in milliseconds.
	
	//The MAXIMAL number of times we poll for a certain prompt.
	private static final int PROMPT_MAX_POLLING_TIMES = 15000;
	 
	//The unique pre-injection folder that might be created on the remote machine.
	//This folder will receive all the files while injecting binary files. After injecting them
	//the files are moved to the target directory.
	private String m_uniqueFolderName  							= "";
	/**
	 * Set by preInject for binary injection and cleared in postInject. It tells postInject to move
	 * the files, restore the directory and remove the unique folder.
	 */
	private boolean m_performPostInjectBinaryActions 			= false;
	
	//The pwd before we changed into the unique folder. This pwd must be restored after
	//binary injection.
	private String m_pwdBeforeDecoder							= "";
	
	//the session, as a stream session
	private StreamSession m_streamSession 						= null;
	
	private int m_readBufferSize,
				m_writeBufferSize, //the write buffer size 
				m_writeChunksCounterSize;//how many chunks will be written before flushing
	
	private long m_sleepInterval;												//milliseconds to sleep between flush
		
	/**
	 * Shared by both prompt waits; each secondary prompt read overwrites it from index 0.
	 */
	private byte m_responseBytes[] = new byte[1024];
	
	//if file is injected (used for post inject clean up.)
	private boolean  m_fileInjected = false;
	
	private final static String AD_NATIVE_INJECTOR = "AD Native";
	
	/**
	 * Creates a <code> UnixLineByLineFileInjector </code> object.
	 * @throws SessionException 
	 * @param session - The <code> Session </code> object.
	 * @throws CopyFileException if the Session object supplied is not of the proper type (StreamSession)
	 * or the buffer sizes are invalid.
	 */
	protected UnixLineByLineFileInjector(Session session) throws SessionException, CopyFileException
	{
		super(session);	
		
		// Only a StreamSession is accepted, because injection reads and writes the shell streams
		// directly.
		if (session instanceof StreamSession)
		{
			m_streamSession = (StreamSession)session; 
			m_readBufferSize = getSessionConfig().getLBLReadBufferSize();
			m_writeBufferSize = getSessionConfig().getLBLWriteBufferSize();
			// A read buffer smaller than the write buffer is rejected.
			if (m_readBufferSize < m_writeBufferSize){
				ADLogger.sharedlogger.log(Level.CONFIG, "1005051", new Object[0]);
				throw new CopyFileException("1005051", new Object[0], 9);
			}
			m_writeChunksCounterSize = getSessionConfig().getLBLInjectionBufferSize();
			m_sleepInterval = getSessionConfig().getLBLSleepInterval();
			m_defaultInjectionRunCommandTimeout = getSessionConfig().getInjectionRunCommandTimeout();			
		}
		else
		{
			Object[] resourceArgs = {"lbl", session}; 
			ADLogger.sharedlogger.log(Level.CONFIG, "1005023", resourceArgs);
			throw new CopyFileException("1005023", resourceArgs, 9);
		}
	}
	
	
	/**
	 * Encodes the Binary file provided into an ascii file derived from
	 * the provided remoteFullFileName
	 *
	 * @param binarySourceFile a valid File object to be encoded as ascii
	 * @param remoteFullFileName the full path of the file on the remote machine 
	 * @return the encoded file as ascii
	 * @exception SessionException
	 * @exception CopyFileException - if any error occurred during the encoding.
	 */
	private File encodeBinaryToAscii(File binarySourceFile,
										String remoteFullFileName) throws SessionException, CopyFileException
	{
		String localTempDir = getSessionConfig().getLocalTempFolder();
		BufferedInputStream inputFromBinary = null;		
		BufferedOutputStream outputToAscii = null;
		
		//The ascii file that will be created from the binary file
		String threadName = Thread.currentThread().getName();
		File asciiLocalFile = new File(localTempDir + File.separator + 
										FileUtils.getSafeFileName(threadName) + "_" +
										binarySourceFile.getName() + ".ascii");
		
		ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, 
								  "Encoding ascii file from binary: " +
								  binarySourceFile.getAbsolutePath(), null);
		long startTime = System.currentTimeMillis();
		
		try
		{
			inputFromBinary = new BufferedInputStream(new FileInputStream(binarySourceFile));
		}
		catch(FileNotFoundException ex)
		{
			Object[] binaryArgs = {binarySourceFile.getAbsolutePath()};
	  		ADLogger.sharedlogger.log(Level.SEVERE, "1005038", binaryArgs, ex);
	  		throw new CopyFileException("1005038", 
	  									binaryArgs, 
	  									13, ex);
		}
		
		try
		{
			outputToAscii = new BufferedOutputStream(new FileOutputStream(asciiLocalFile));
		}
		catch(FileNotFoundException ex)
		{
			try {inputFromBinary.close();} 	catch (IOException closeEx) {}
			Object[] asciiArgs = {asciiLocalFile.getAbsolutePath()};
	  		ADLogger.sharedlogger.log(Level.SEVERE, "1005013", asciiArgs, ex);
	  		throw new CopyFileException("1005013", 
	  									asciiArgs, 
	  									13, ex);
		}
		
		try
		{
		
			UUEncoderStream encoder = new UUEncoderStream(outputToAscii, DECODER_BUFFER_FILE_NAME);//used to encode the input as ASCII
			inputFromBinary.transferTo(encoder);
			encoder.flush();
			ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, 
					  				  "Finished encoding binary file: " + binarySourceFile.getAbsolutePath(), null);
			
			long endTime = System.currentTimeMillis();
			ADLogger.performanceLogger.log(Level.FINER, "1005026", 
											new Object[] {"LBL", 
														  "encoding file " + 
														  binarySourceFile.getAbsolutePath() + " to binary", 
														  endTime - startTime + ""}, 
											null);
		}
		catch(IOException ex)
		{
			Object[] resourceArgs = {binarySourceFile.getAbsolutePath()};
			ADLogger.sharedlogger.log(Level.WARNING, "1005052", resourceArgs, ex);
			throw new CopyFileException("1005052",
										 resourceArgs, 13, ex);
		}
		finally
		{
			// Both streams were opened before this block, so neither is null here; close errors
			// are ignored.
			try {inputFromBinary.close();} 	catch (IOException ex) {}
			try {outputToAscii.close();} 	catch (IOException ex) {}				
		}
		
		return asciiLocalFile;
	}
	
	/**
	 * Checks if the program 'uudecode' exists.
	 * @return true if exists, else otherwise
	 * @throws SessionException
	 * @throws TimeoutException
	 */
	private boolean uuDecodeExists() throws SessionException, TimeoutException
	{
		Boolean rc = new Boolean(false);
		
		//Check if the decoder exists in the cache
		rc = HostsTransportCache.getUudecodeExists(m_session.getConnectionProperties().getServerId(), m_hostName);

		// The result is cached per server id and host, so the session is asked only when the cache
		// has no value. The value is written back even when it came from the cache.
		if (rc == null)
		{
			//Case: not in cache... check it with the session
			rc = m_session.checkProgramExists("uudecode");
		}
		
		//Now set the decoder's existence in the cache:
		HostsTransportCache.setUudecodeExists(m_session.getConnectionProperties().getServerId(), m_hostName, rc);

		return rc.booleanValue();
	}

	/**
	 * Decodes an ascii file to a binary file.
	 *
	 * @param asciiFullPath the full file path of the ascii file
	 * @param remoteFullFileName the full path of the file on the remote machine 
	 * @exception SessionException
	 * @exception CopyFileException - if any error occurred during the decoding.
	 */
	private void decodeAsciiToBinary(String asciiFullPath, String remoteFullFileName) throws SessionException, CopyFileException
	{
		//Set when a SessionException occurred, so that the clean up in the finally block is skipped.
		boolean sessionExceptionOccurred = false;
		
		final StringBuffer sb = new StringBuffer();
		long startTime = System.currentTimeMillis();
		
		long timeout = getSessionConfig().getLBLdecodeTimeout();
		try
		{
			//cat <ascii file> | uudecode
			m_streamSession.runCommand("cat " + asciiFullPath + " | uudecode ", timeout, sb);
			if (sb.length() > 0)
			{
				ADLogger.sharedlogger.log(Level.SEVERE, "1005015", new Object[] {remoteFullFileName, sb});
				throw new CopyFileException("Unable to decode ascii file " + 
											asciiFullPath + " to binary file " + remoteFullFileName + ". " +
											"Expected empty result buffer flushing the file to uudecode but got: " + 
											sb.toString(), 13);
			}
			
			//now clear the string buffer and move the file into the actual file name
			sb.setLength(0);//clear the string buffer
			m_streamSession.runCommand("mv -f " + DECODER_BUFFER_FILE_NAME + " " + remoteFullFileName, timeout, sb);
			
			if (sb.length() > 0)
			{
				ADLogger.sharedlogger.log(Level.SEVERE, "1005015", new Object[] {remoteFullFileName, sb});
				throw new CopyFileException("Unable to decode ascii file " + 
											asciiFullPath + " to binary file " + remoteFullFileName + ". " +
											"Expected empty result buffer renaming " + 
											DECODER_BUFFER_FILE_NAME +
											" to " + remoteFullFileName + " but got: " + 
											sb.toString(), 13);
			}	
			
			setPermissions(remoteFullFileName, "777");				
			
			long endTime = System.currentTimeMillis();
			ADLogger.performanceLogger.log(Level.FINER, "1005026", 
											new Object[] {"LBL", 
														  "decoding file " + asciiFullPath + " to binary", 
														  endTime - startTime + ""}, 
											null);
		}
		catch (TimeoutException ex)
		{
			ADLogger.sharedlogger.log(Level.SEVERE, "1005015", new Object[] {remoteFullFileName, ex.getCause()}, ex);
			throw new CopyFileException("unable to decode file " + 
										asciiFullPath + " on host " + m_hostName, 
										13, ex);			
		}
		catch (SessionException se)
		{
			// After a SessionException the remote ascii file is left in place.
			sessionExceptionOccurred = true;
			throw se;
		}
		finally
		{
			//Check if we are still connected. IF not: don't try to delete the file
			if (m_streamSession.isConnected())
			{
				// Cleanup runs only while connected. A failing delete is only logged, so it never
				// replaces the outcome of the decode.
				sb.setLength(0); //clear the string buffer
				//anyway, if we're here, than we want to delete the ascii file (if such deletion is enabled).
				if (getSessionConfig().getLBLenableCleanup() &&
								!sessionExceptionOccurred)
				{
					String deleteAsciiCommand = "rm -f " + asciiFullPath;
					try
					{
						sb.setLength(0);
						m_streamSession.runCommand(deleteAsciiCommand, m_defaultInjectionRunCommandTimeout, sb);
						
						if (sb.length() > 0)
						{
							ADLogger.sharedlogger.log(Level.WARNING, "1005035", 
													  new Object[] {"lbl", deleteAsciiCommand, m_hostName, sb});						
						}
					}
					catch(Exception ex)
					{
						ADLogger.sharedlogger.log(Level.WARNING, "1005035", 
												  new Object[] {"lbl", deleteAsciiCommand, m_hostName, ex.getCause()}, ex);
					}
				}			
			}
		}
	}
	
	/**
	 * Prepares the given chunk to be sent to a la 'cat'. This includes:
	 * <Br> (1) Handling carriage returns.
	 * <br> (2) Handling tabs.
	 * <br> (3) Handling special characters: e.g. '$' str.
	 * @param chunkToConvert the given chunk to prepare
	 * @param isOriginallyBinary indicates whether the original file is binary or ascii
	 * @return the converted chunk (a new string if altered).
	 */
	private String prepareChunk(String chunkToConvert, boolean isOriginallyBinary)
	{
		//handle carriage returns  
		chunkToConvert = StringUtils.replaceAll(chunkToConvert, "\r", "");//must come first!
		//handle tabs
		chunkToConvert = chunkToConvert.replaceAll("\t","    ");
		
		//handle special chars and put the result into a string buffer			
		StringBuffer sb = new StringBuffer();
		
		//go over the chunk to convert and whenever a special char arrives - put '\' before it.
		StringTokenizer tokenizer = new StringTokenizer(chunkToConvert, SPECIAL_CHARACTERS, true);
		
		// The tokenizer returns each of '$', '\' and '`' as a token of its own, so the test below
		// matches only those single characters. Each one gets a backslash in front, e.g. "a$b`c"
		// becomes "a\$b\`c". These are the characters the shell still expands inside an unquoted
		// here-document.
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			//escape the special characters flagged
			if (SPECIAL_CHARACTERS.indexOf(token) > -1)
			{
				sb.append("\\");
			}
			
			sb.append(token);
		}
		
		// An empty chunk yields no tokens, and the empty input is returned unchanged.
		if (sb.length() > 0)
		{
			chunkToConvert = sb.toString();
		}
		
		return chunkToConvert;
	}

	@Override
	protected void injectFile0(String sourceFileName, boolean isAscii) throws SessionException,
																			 CopyFileException
	{		
		long startTime = System.currentTimeMillis();
		File sourceFile = new File(sourceFileName);
		// m_uniqueFolderName was set by preInject: the target directory for ascii files and the
		// unique folder for binary ones.
		if (isAscii){	//Case: Inject only an Ascii file
			injectLBLAscii(sourceFile, m_uniqueFolderName, false);
		}
		else{
			injectLBLBinary(sourceFile, m_uniqueFolderName);
		}
		long endTime = System.currentTimeMillis();
		
		ADLogger.performanceLogger.log(Level.FINER, "1005026", 
										new Object[] {"LBL", 
								  					  "injecting file " + sourceFile.getAbsolutePath() + " to host " +
								  					  m_hostName + " target dir: " + m_uniqueFolderName, 
								  					  endTime - startTime + ""}, 
										null);	
	}

	/** 
	 * The main method that injects the given Ascii file line by line.
	 * @param  sourceFile   - The file to inject. MUST be an Ascii file.
	 * @param fullPathTargetDir The target directory (full path).
	 * @param isOriginallyBinary indicates whether the file was binary or ascii originally
	 * @throws CopyFileException If there is a problem injecting the file.
	 */
	private void injectLBLAscii(File sourceFile, String fullPathTargetDir, boolean isOriginallyBinary) throws SessionException, 
																			CopyFileException
	{
		BufferedReader reader                 	= null;

		ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, 
								  "LBL Injector: InjectAscii " + sourceFile.getName() + " --> " + 
								  fullPathTargetDir, null);	
		String remoteFullFileName = fullPathTargetDir + "/" + sourceFile.getName(); 
		boolean shouldResetSecondaryPrompt = false;
		try
		{
			reader              = new BufferedReader(new FileReader(sourceFile));
			
			// Set the secondary prompt to a single character
			shouldResetSecondaryPrompt = true;//inform the catch block that the prompt must be reset
			// With PS2 set to the single character '1', every line fed to the here-document is
			// answered with exactly that byte, which is what waitForSecondaryPrompt counts.
			setSecondaryPrompt(LBL_SECONDARY_PROMPT+"");
			if (isOriginallyBinary){ //binary: no wrapping 
				// Uuencoded lines are sent with line wrapping off. Wrapping is switched back on
				// here and again in the finally block, so it is on after both success and failure.
				m_streamSession.setWrapLines(false);
			}
			catFileRemotely(sourceFile.getName(), 
						    remoteFullFileName, 
							reader,
							isOriginallyBinary);
			ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, 
					  "Finished injecting ascii file : " + remoteFullFileName, null);
			if (isOriginallyBinary){//binary: restore wrapping, if needed. 
				m_streamSession.setWrapLines(true);
			}
			
			// The flag is cleared before the reset so that, if this reset fails, the catch block
			// does not try it a second time.
			shouldResetSecondaryPrompt = false;//used in the case of an exception
			setSecondaryPrompt("");	//And reset it back to empty
			setPermissions(remoteFullFileName, "777");			
		}
		catch (FileNotFoundException ex)
		{
			throw new CopyFileException("LBL: Could not create reader to ascii file " +
										 sourceFile.getName(), 10, ex);			
		}
		catch(CopyFileException ce)
		{
			// The prompt is reset only for a CopyFileException; a SessionException passes through
			// with PS2 still set.
			if (shouldResetSecondaryPrompt)
			{
				try
				{
					setSecondaryPrompt("");	//And reset it back to empty
				}
				catch (CopyFileException setPromptException) 
				{
					ADLogger.sharedlogger.log(Level.WARNING, "1005041", new Object[] {m_streamSession}, setPromptException);
				}				
			}
			throw ce;
		}
		finally
		{
			if (reader != null)
			{
				try	{reader.close();}catch (IOException ex){}
			}
			
			//restore wrapping in any case
			if (isOriginallyBinary){//binary: restore wrapping, if needed. 
				m_streamSession.setWrapLines(true);
			}			
		}
	}
	
	/**
	 * Does the cat's to an ascii file.
	 * @param localFileName the name of the local file the injector is injecting
	 * @param remoteFullFileName  the full path to which the cat command has to inject the file (full path)
	 * @param reader			a valid <code> BufferedReader </code>. Initialized with the file that the
	 * behind code will cat.
	 * @param isOriginallyBinary indicates whether the file was binary or ascii originally
	 * @throws SessionException
	 * @throws CopyFileException - if the copying was unsuccessful for some reason.
	 */
	private void catFileRemotely(String localFileName, 
								String remoteFullFileName,
								BufferedReader reader,
								boolean isOriginallyBinary) throws SessionException, CopyFileException
	{		
		/* The file is read in chunks of the read buffer size. Each prepared chunk (plus the
		 * remainder of the previous one) is split into pieces of the write buffer size, which are
		 * sent to the remote 'cat'. After the configured number of pieces the 'cat' is flushed
		 * (ended and restarted in append mode). The remainder is finally sent, ending with a newline.
		 */	
		char charsReadFromFile[] 		= new char[m_readBufferSize];
		int numOfChunksWrittenNotFlushed= 0;
		String strToSendAfterPreparation= "";
		
		String chunkReadFromFile		= "";
		String remainingFromLastChunk 	= "";
		
		//now read from the input chunk by chunk until no more available chunks
		try{
			// The first read happens before the remote 'cat' is started, so a failure reading the
			// local file is reported before anything is sent.
			int bytesRead= reader.read(charsReadFromFile);
			// Type: "cat > <full file name> << AD-END"			
			String command = "cat > " + remoteFullFileName + " << " + INJECTION_END_TOKEN; 
			m_streamSession.sendCommand(command);	//inject the lbl command
			waitForSecondaryPrompt("catFileRemotely1", command, true);						
			while (bytesRead > -1){//continue to send as long as we read something from the file.	
				
				//put the chunk into the string, starting in position 0, and ending in the index bytesRead:
				chunkReadFromFile = new String(charsReadFromFile, 0, bytesRead);
				//First - add any remainder from last iteration:
				strToSendAfterPreparation = 
					new StringBuffer(remainingFromLastChunk).append(
							prepareChunk(chunkReadFromFile, isOriginallyBinary)).toString();

				remainingFromLastChunk = "";
				int strSizeAfterPreparation = strToSendAfterPreparation.length();
				// Pieces are exactly m_writeBufferSize characters, and a tail shorter than that is
				// carried to the front of the next round. For example, with a write size of 256
				// and 700 prepared characters, two pieces (0-255 and 256-511) are sent and 188
				// characters are carried over. Escaping can make the prepared string longer than
				// the characters read: "a$b" becomes "a\$b".
				int numOfFullChunksToWrite = strSizeAfterPreparation / m_writeBufferSize;
				for (int chunkWrittenCtr =0  ;
					 chunkWrittenCtr < numOfFullChunksToWrite ;
					 chunkWrittenCtr++)
				{					
					String currChunkToWrite = strToSendAfterPreparation.substring(chunkWrittenCtr * m_writeBufferSize,
																				  ((chunkWrittenCtr + 1) * m_writeBufferSize));
					// Once m_writeChunksCounterSize pieces have been sent without a flush, the
					// piece goes through flushFile instead. A value of 1 or less sends every piece
					// that way.
					if ((numOfChunksWrittenNotFlushed + 1) >= m_writeChunksCounterSize)
					{
						boolean flushed = flushFile(currChunkToWrite, remoteFullFileName);
						if (flushed){
							numOfChunksWrittenNotFlushed = 0;
						}
						else{
							numOfChunksWrittenNotFlushed++;
						}
					}
					else
					{
						//I. Send it (in chunks as you should)
						m_streamSession.sendCommand(currChunkToWrite, false);
						//II. wait for secondary prompt
						waitForSecondaryPrompt("catFileRemotely2", currChunkToWrite, false);
						numOfChunksWrittenNotFlushed++;
					}
				}
				//find out whether there is any remainder. if so - save it:
				if ((strSizeAfterPreparation % m_writeBufferSize) > 0)
				{
					remainingFromLastChunk = strToSendAfterPreparation.substring(numOfFullChunksToWrite * m_writeBufferSize);
				}				
				//Read more!!!
				bytesRead= reader.read(charsReadFromFile);
			}
			
			String lastCommand = remainingFromLastChunk;
			// The file must end with '\n' so that the end token lands on its own line. If nothing
			// was read at all (an empty file), the prepared string is empty and a single "\n" is
			// sent, so the remote file holds one empty line.
			if ((remainingFromLastChunk.length() > 0 && 
				!remainingFromLastChunk.endsWith("\n")) ||
				(remainingFromLastChunk.length() == 0 &&
				!strToSendAfterPreparation.endsWith("\n")))
			{
				//Add the new line to the last bytes in order to complete the file
				lastCommand = new StringBuffer(lastCommand).append("\n").toString();
			}
			
			//Now write the remainder
			m_streamSession.sendCommand(lastCommand); //the rest of the the file is now in the buffer
			// With addNewLine set, an empty last command still waits for one prompt.
			waitForSecondaryPrompt("catFileRemotely3", lastCommand, true);
			
			m_streamSession.sendCommand(INJECTION_END_TOKEN);//end 'cat' operation
			
			//do a final precaution and read all the input until the response cat'ed. 
			try{
				// Reads the rest of the output of the ended 'cat'. A timeout here is reported as a
				// failed injection of this file.
				m_streamSession.readInputUntil(50000L, m_streamSession.getInputStream(), null);
			}
			catch (com.sydalia.autodiscovery.shared.TimeoutException ex){
				throw new CopyFileException(
						"LBL: Could not finish injecting file " +
						localFileName, 8, ex);	
				
			}
			
		}
		catch(IOException ex)
		{
			throw new CopyFileException("LBL: Could not read from ascii file " + localFileName, 
										10, ex);
		}
		
	}
	
	/**
	 * Sends the given chunk up to its last line break, ends the current 'cat' and starts
	 * a new appending one, then sends the rest of the chunk.
	 * @param currChunkToWrite
	 * @param fileName
	 * @throws SessionException
	 * @throws CopyFileException
	 * @return true if a piece of the given string was flushed, else otherwise
	 */
	private boolean flushFile(String currChunkToWrite, String fileName) throws SessionException,
		CopyFileException
	{
		boolean flushed = false;
		String remainings = "";

		// The 'cat' can only be ended at the start of a line, because the end token must stand
		// alone on its own line. So the chunk is cut after its last '\n'. The head goes to the
		// current 'cat', which is then ended, and the tail goes to a new 'cat >>' that appends to
		// the same file.
		int lastEndOfLine = currChunkToWrite.lastIndexOf("\n");  
		if (lastEndOfLine > -1){	 //find out where is the line separator:
			remainings = ((currChunkToWrite.length() > (lastEndOfLine + 1)) ? 
			 					currChunkToWrite.substring(lastEndOfLine + 1) : 
			 					"");
			String command = currChunkToWrite.substring(0, lastEndOfLine + 1);
			m_streamSession.sendCommand(command, false);
			//First wait for the secondary prompts of the sent data, then end the 'cat'
			//and wait for the regular (NON secondary) prompt.
			waitForSecondaryPrompt("flushFile1", command, false);
			// Pauses m_sleepInterval milliseconds before ending the 'cat'; an interrupt cuts
			// the pause short and its status is kept.
			try {Thread.sleep(m_sleepInterval);} catch (InterruptedException ignore){Thread.currentThread().interrupt();}				
			m_streamSession.sendCommand(INJECTION_END_TOKEN); //end 'cat' operation
			//now wait for the primary prompt that follows the end of the cat operation
			waitForPrimaryPrompt();

			//the above has finished writing the data. So we start appending again
			command = 	"cat >> " 
						+ fileName 
						+ " << " 
						+ INJECTION_END_TOKEN;
			m_streamSession.sendCommand("cat >> " 
										+ fileName + " << " 
										+ INJECTION_END_TOKEN);
			// The restarted 'cat' shows one secondary prompt. It is counted through addNewLine,
			// since the command holds no '\n'.
			waitForSecondaryPrompt("flushFile2", command, true);
			
			
			flushed = true;
		}
		else{
			// With no line break in the chunk nothing can be flushed. The whole chunk goes to the
			// current 'cat' and false is returned, so the caller's counter keeps rising and the
			// next piece tries to flush again.
			remainings = currChunkToWrite;
		}
		
		m_streamSession.sendCommand(remainings, false); //the rest of the the file is now in the buffer
		waitForSecondaryPrompt("flushFile3", remainings, false);
		
		return flushed;
	}
	
	/**
	 * Waits for one secondary prompt per line break in the given chunk.
	 * @throws SessionException 
	 * @throws CopyFileException
	 */
	private void waitForSecondaryPrompt(String sourceForDebug, 
										String currChunk,
										boolean addNewLine) throws CopyFileException, SessionException
	{
		try
		{
			if (!currChunk.endsWith("\n") && addNewLine){
				currChunk = new StringBuffer(currChunk).append("\n").toString();
			}
			int lineBreakIndex =currChunk.indexOf("\n");
			if (lineBreakIndex < 0){ //no wait for secondary prompt necessary!
				return;
			}
			// The shell prints one secondary prompt for every line fed to the here-document, so
			// the number of prompts to wait for is the number of '\n' in the chunk. For example,
			// "a\nb\n" waits for 2 prompts, and "ab" waits for 1 with addNewLine set and for none
			// without it.
			int numOfLineBreaks = 0;
			int currChunkSize = currChunk.length();
			while(lineBreakIndex >= 0){
				numOfLineBreaks++;
				if ((lineBreakIndex + 1) < currChunkSize){					
					lineBreakIndex = currChunk.indexOf("\n", lineBreakIndex + 1);
				}
				else{
					lineBreakIndex = -1;
				}
			}
			int sleepCounter = 0;
			InputStream inputStream = m_streamSession.getInputStream();
			int currNumOfBytesRead;
			int i;
			int numOfPromptsFound=0;
			int available =0;
			int currFirstUnexpectedCharIndex = -1;
			String currUnexpectedResponse;
			StringBuffer unexpectedResponse = new StringBuffer("");
			// Reading goes on while bytes are still available, even after all prompts have
			// arrived, so leftover echo is drained before the next send. With 15000 polls and a 2
			// ms sleep each, the wait gives up only after at least 30 seconds without enough
			// prompts.
			while((numOfPromptsFound < numOfLineBreaks) ||
					(available > 0) ){
				Thread.sleep(WAIT_FOR_PROMPT_SLEEP_INTERVAL);
				//give up after the maximal number of polls
				if (++sleepCounter > PROMPT_MAX_POLLING_TIMES){	
					throw new CopyFileException(sourceForDebug + ": Received only " + 
												numOfPromptsFound + "/" + numOfLineBreaks +
												" secondary prompts", 15);					
				}
				available = inputStream.available();
				if (available > 0){
					currNumOfBytesRead = inputStream.read(m_responseBytes);
					currFirstUnexpectedCharIndex = -1;
					if (currNumOfBytesRead > 0){
						// Every byte read is first counted as a prompt, and each byte other than
						// LBL_SECONDARY_PROMPT is subtracted again below, so only '1' bytes are
						// counted. For a read of "1 1\n" the count rises by 4 and drops by 2,
						// which gives 2 prompts. Whitespace is tolerated but never counted.
						numOfPromptsFound += currNumOfBytesRead;	//add possible to 'success'
					}
					for (i=0; i < currNumOfBytesRead ; i++){
						if (m_responseBytes[i] != LBL_SECONDARY_PROMPT){
							numOfPromptsFound--;	//remove from 'success'
							//whitespace characters are tolerated
							if (m_responseBytes[i] != '\n' &&
								m_responseBytes[i] != ' ' &&
								m_responseBytes[i] != '\r' &&
								m_responseBytes[i] != '\t'){
								if (currFirstUnexpectedCharIndex == -1){									
									currFirstUnexpectedCharIndex = i;
								}
								if (m_responseBytes[i] < 32){				
									ADLogger.sharedlogger.log(Level.WARNING, "1005043", 
																new Object[]{String.valueOf(m_responseBytes[i])});
								}																	
							}
						}
					}
					if (currFirstUnexpectedCharIndex >= 0){
						currUnexpectedResponse = 
							new String(m_responseBytes, currFirstUnexpectedCharIndex, 
										currNumOfBytesRead - currFirstUnexpectedCharIndex);
						unexpectedResponse.append(currUnexpectedResponse);
						ADLogger.sharedlogger.log(Level.WARNING, "1005042", 
												  new Object[]{currUnexpectedResponse});
					}
				}
			}
			// Unexpected non-whitespace output fails the wait only once the full number of prompts
			// has been received and the input has been drained.
			if (unexpectedResponse.length() > 0){
				throw new CopyFileException(sourceForDebug + ": Received unexpected response while waiting for secondary prompts: " + 
											unexpectedResponse, 16);
			}
		}
		catch (CopyFileException ce)
		{
			//try resync of the prompt first
			ADLogger.sharedlogger.log(Level.CONFIG, "1005044", new Object[]{m_streamSession}, ce);
			// The session prompt is resynced before the failure is passed on.
			m_streamSession.syncPromptSession(true);	
			throw ce;
		}
		catch(IOException ioe)
		{
			throw new CopyFileException("Failed to read secondary prompts in "+ sourceForDebug, 
										15, ioe);
		}
		catch (InterruptedException ie)
		{
			throw new CopyFileException("Was interrupted while reading the secondary prompts in " +
										sourceForDebug, 15, ie);
		}
	}
	
	/**
	 * Waits for the primary prompt.
	 * @throws CopyFileException
	 */
	private void waitForPrimaryPrompt() throws CopyFileException
	{		
		try
		{
			int sleepCounter = 0;
			InputStream inputStream = m_streamSession.getInputStream();
			int currNumOfBytesRead;
			int totalNumOfBytesRead=0;
			int available =0;
			String primaryPrompt = getSessionConfig().getPrimaryPrompt();
			int primaryPromptSize = primaryPrompt.length();
			
			// Reading continues until at least as many bytes as the configured primary prompt has
			// arrived and nothing more is available. The bytes read must then equal the prompt
			// exactly, so any other output after the end token fails the flush.
			while(totalNumOfBytesRead < primaryPromptSize ||
					(available > 0) ){
				Thread.sleep(WAIT_FOR_PROMPT_SLEEP_INTERVAL);
				//give up after the maximal number of polls
				if (++sleepCounter > PROMPT_MAX_POLLING_TIMES){	
					throw new CopyFileException("Failed to get primary prompt: " + 
												new String(m_responseBytes, 0, totalNumOfBytesRead),
												8);					
				}
				available = inputStream.available();
				if (available > 0){
					if (totalNumOfBytesRead == m_responseBytes.length){
						throw new CopyFileException("Failed to get primary prompt: " + 
													new String(m_responseBytes, 0, totalNumOfBytesRead),
													8);
					}
					currNumOfBytesRead = inputStream.read(m_responseBytes, totalNumOfBytesRead,
														  m_responseBytes.length - totalNumOfBytesRead);
					totalNumOfBytesRead += currNumOfBytesRead;
				}
			}
			String promptFound = new String(m_responseBytes, 0, totalNumOfBytesRead); 
			if (!promptFound.equals(primaryPrompt)){
				throw new CopyFileException("Failed to get primary prompt: " + 
											new String(m_responseBytes, 0, totalNumOfBytesRead),
											8);				
			}
		}
		catch(IOException ioe)
		{
			throw new CopyFileException("Failed to read primary prompt", 
										8, ioe);
		}
		catch (InterruptedException ie)
		{
			throw new CopyFileException("Was interrupted while reading the primary prompt", 
										8, ie);
		}
	}

	/** 
	 * Injects the given Binary file line by line.
	 * @param  sourceFile The binary file to inject.
	 * @param fullPathTargetDir		The target directory (full path).
	 * @throws CopyFileException If there is a problem injecting the file.
	 */
	private void injectLBLBinary(File sourceFile, String fullPathTargetDir) throws SessionException, 
																				   CopyFileException
	{		
		boolean decoderExists = false;
		
		try
		{
			decoderExists = uuDecodeExists(); 
		}
		catch(TimeoutException ex)
		{
			ADLogger.sharedlogger.log(Level.WARNING, "1005014", 
									  new Object[]{"uudecoder", m_hostName}, ex);
			throw new CopyFileException("1005014", new Object[]{"uudecoder", m_hostName},
										13);			
		}
		
		if (decoderExists)
		{
			ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, 
									  "LBL Injector: Injecting Binary " + 
									  sourceFile + " --> " + fullPathTargetDir, null);
			
			String remoteFullFileName = fullPathTargetDir + "/" + sourceFile.getName(); 
			
			//encode binary to an ascii file:
			File asciiFile = encodeBinaryToAscii(sourceFile, remoteFullFileName);
			
			//Send the created uuencoded file
			if (asciiFile.isFile())
			{
				try
				{
					//now inject the file
					long startTime = System.currentTimeMillis();			
					// The encoded file is injected into the same directory and decoded there.
					// m_fileInjected is set only after decoding has succeeded, and postInject
					// moves files only when it is set.
					injectLBLAscii(asciiFile, fullPathTargetDir, true);
					long endTime = System.currentTimeMillis();
					
					ADLogger.performanceLogger.log(Level.FINER, "1005026", 
										new Object[] {"LBL", 
												  "injecting the ascii file " + asciiFile.getName() + 
												  " of the binary " + sourceFile.getName() + 
												  " to the remote machine " + m_hostName, 
												  endTime - startTime + ""}, 
												  null);
					
					//Decode the installed ascii file into a binary file on the remote server
					startTime = System.currentTimeMillis();
					decodeAsciiToBinary(fullPathTargetDir + "/" + asciiFile.getName(), 
										remoteFullFileName);
					m_fileInjected = true;			
					
		          	//Logging stuff...
					endTime = System.currentTimeMillis();
					ADLogger.performanceLogger.log(Level.FINER, "1005026", 
								new Object[] {"LBL", 
										  "decoding binary file " + 
										  sourceFile.getName(), 
										  endTime - startTime + ""}, 
										  null);									
				}
				
				finally
				{
					// The local encoded copy is deleted after success and after failure alike, as
					// long as cleanup is enabled.
					if (getSessionConfig().getLBLenableCleanup()){
						asciiFile.delete();						
					}					
				}
			}			
		}
		else{
			//throw error to skip the inject of this binary file
			throw new CopyFileException("LBL: " + "UUdecoder does not exists on machine " +
										m_hostName, 13);			
		}
	}
	
	@Override
	public void close() throws SessionException
	{			
	}

	/**
	 * @return true if the injector's session is connected
	 */
	@Override
	public boolean isValid()
	{
		return m_streamSession.isConnected();
	}
	
	@Override
	protected void connectAndLogin(String userName, String password)
		throws SessionException, CopyFileException
	{
	}
	
	@Override
	public String toString()
	 {
	  	return "UnixLBL Injector. "+
			"\nINJECTION_END_TOKEN " + INJECTION_END_TOKEN + 
			"\nStreamedSession: " + m_streamSession;
	 }
	
	@Override
	protected void postInject() throws SessionException, CopyFileException
	{
		//After a binary injection the files were placed in the unique folder,
		//so they have to be moved from there to the target directory.
		final StringBuffer resultSB = new StringBuffer();
		
		// Runs only after a binary preInject and only while connected. The move happens only if a
		// binary file was decoded. The directory is restored and the folder removed whatever the
		// outcome of the move.
		if (m_performPostInjectBinaryActions && m_streamSession.isConnected())
		{
			try
			{
				if (m_fileInjected)
				{
					//Move the files located in the assistant injection folder to the regular injection folder.
					m_streamSession.runCommand("mv -f " + m_uniqueFolderName + "/* "
												+ getFullPathTargetDir(), m_defaultInjectionRunCommandTimeout, resultSB);
					if (resultSB.length() > 0)
					{
						Object[] resourceArgs = new Object[] {"lbl",
	           					  		  		m_uniqueFolderName + "/*", 
	           					  		  		getFullPathTargetDir(), m_hostName, resultSB};
	    		  		ADLogger.sharedlogger.log(Level.SEVERE, "1005036", resourceArgs);			  		
	    		  		
	    		  		throw new CopyFileException("unable to move " + 
	    		  									m_uniqueFolderName + "/*" + " to " + 
	    		  									getFullPathTargetDir() + " on host " + 
	    		  									m_hostName + ". Expected empty result " +
	    		  									"buffer but got " + resultSB, 
	    		  									5);			  
					}
				}
			}
			catch (TimeoutException ex)
			{
				ADLogger.sharedlogger.log(Level.WARNING, "1005036", 
									  new Object[] {"lbl",
										  m_uniqueFolderName + "/*", 
										  getFullPathTargetDir(), m_hostName, ex.getCause()}, ex);
								  
				throw new CopyFileException("unable to move " + 
											m_uniqueFolderName + "/*" + " to " + 
											getFullPathTargetDir() + " on host " + m_hostName, 
											10, ex);
			}
			finally
			{
				//Case postInject succeeded or didn't -- this is what matters regarding the pwd
				try
				{
					//return to the old pwd
					changeDirectory(m_pwdBeforeDecoder);					
				}
				catch(Exception ex)
				{
					ADLogger.sharedlogger.log(Level.WARNING, "1005037", 
											  			new Object[] {"lbl", 
											  						  m_pwdBeforeDecoder, 
											  						  m_hostName, ex.getCause()}, ex);
				}
				//Now delete the unique folder
				if (getSessionConfig().getLBLenableCleanup())
				{
					try
					{
						resultSB.setLength(0);//clear the string buffer
						m_streamSession.runCommand("rm -rf " + 
													m_uniqueFolderName, m_defaultInjectionRunCommandTimeout, resultSB);
						if (resultSB.length() > 0)
						{
		     		  		ADLogger.sharedlogger.log(Level.WARNING, "1005035", 
		     		  								  new Object[] {"lbl", 
		     		  								  		  		m_uniqueFolderName, m_hostName, resultSB});						
						}
					}
					catch(Exception ex)
					{
		 				ADLogger.sharedlogger.log(Level.WARNING, "1005035", 
			 				      						new Object[] {"lbl", m_uniqueFolderName, 
			 						      						       m_hostName, ex.getCause()}, ex);						
					}
				}
			}
		}
		
        //turn the post inject binary actions flag off.
		m_performPostInjectBinaryActions	= false;
		// These resets and super.postInject() are reached only when nothing was thrown above;
		// after a failed move the state keeps its values.
		m_uniqueFolderName 					= "";
		m_fileInjected						= false;
		super.postInject();
	}
	
	@Override
	protected void preInject(String targetDir, boolean isAscii) throws SessionException, CopyFileException
	{		
		super.preInject(targetDir, isAscii);
		
		//Inject directly into the target directory.
		if (isAscii)
		{						
			// Ascii files go straight into the target directory, with no unique folder and no move
			// in postInject.
			m_performPostInjectBinaryActions = false;
			m_uniqueFolderName = getFullPathTargetDir();
		}
		else
		{			
			//For binary files we create a unique temp dir under the target dir on the remote
			//machine, inject and decode the files there, and finally move them
			//to the target dir (in postInject).
			StringBuffer resultSB = new StringBuffer();
			
			try
			{				
				//Set the flag that there are binary files that are about to go under post inject binary actions:
				m_performPostInjectBinaryActions = true;
				//Before we go to the 'cat's, create a unique folder remotely first
				m_uniqueFolderName = getFullPathTargetDir() + "/" + 
									 FileUtils.generateUniqueFileName();
				
				//Invoke the mkdir command
				m_streamSession.runCommand("mkdir -p " + m_uniqueFolderName, m_defaultInjectionRunCommandTimeout, resultSB);
				// Any output from 'mkdir -p' counts as failure; an already existing folder
				// produces none.
				if (resultSB.length() > 0)
				{
					final String msg = "Expected empty result buffer but got " + resultSB;
					ADLogger.sharedlogger.log(Level.WARNING, "1005004", 
											  new Object[] {m_uniqueFolderName, m_hostName, 
											  				"lbl", msg});	
					throw new CopyFileException("Unable to create unique folder " + 
												m_uniqueFolderName + " for lbl Inject. " +
												msg, 11);
				}
				// The unique folder gets mode 777, like every injected file.
				setPermissions(m_uniqueFolderName, "777");
			}
			catch (TimeoutException ex)
			{
 				ADLogger.sharedlogger.log(Level.WARNING, "1005004", 
									      new Object[] {m_uniqueFolderName, m_hostName, 
									      				"lbl", ex.getCause()}, ex);
					throw new CopyFileException("Couldn't create unique folder " + 
					m_uniqueFolderName + " for lbl Inject",
					11, ex);	
			}
			
			//This must come after creating the dir for binary inject
			m_pwdBeforeDecoder = getSessionPwd();
			//And now cd to the unique folder
			changeDirectory(m_uniqueFolderName);			
		}
	}
	
	private void setSecondaryPrompt(String secondaryPrompt) throws CopyFileException
	{
		// When disconnected, nothing is sent and no error is raised.
		if (m_streamSession.isConnected())
		{
			StringBuffer resultSB	= new StringBuffer();
			// The value is single-quoted, so the shell stores it literally; an empty string leaves
			// PS2 empty.
			String setSecondaryPromptCommand = "PS2='" + secondaryPrompt + "'";
			try
			{
				m_streamSession.runCommand(setSecondaryPromptCommand, m_defaultInjectionRunCommandTimeout, resultSB);
				
				//Update the secondary prompt in the session context as well
				SessionContext sessionContext = m_streamSession.getSessionContext();
				// The session context is kept in step with the shell's PS2.
				sessionContext.setSecondaryPrompt(secondaryPrompt);
			}
			catch(Exception e)
			{
				throw new CopyFileException("Couldn't set secondary prompt to " + secondaryPrompt + " for LBL injection",
											14, e);
			}
					
			
			if (resultSB.length() > 0)
			{
				throw new CopyFileException("Couldn't set secondary prompt to " + secondaryPrompt + " for LBL injection: " + 
							  				resultSB, 14);
			}
		}
	}
	@Override
	public String getInjectorNiceName() {
		return AD_NATIVE_INJECTOR;
	}	
}
