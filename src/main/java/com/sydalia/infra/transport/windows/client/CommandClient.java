/*
 * Runs commands on a remote command interpreter over a TCP socket. The constructor connects,
 * starts a background thread that copies everything the server sends into a shared buffer, and
 * sets the prompt to a fixed marker. runCommand clears that buffer, writes one command line, polls
 * until the buffer ends with the marker, then trims the result. Calls must not overlap, since all
 * commands share the one buffer.
 */
package com.sydalia.infra.transport.windows.client;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.streams.StreamCopyTask;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.IOException;
import java.net.Socket;

public class CommandClient {
	private Socket m_socket;
	private DynamicBufferOutputStream m_buffer;
	private StreamCopyTask m_copyTaskOut;
	private String m_host;
	/**
	 * The server is told to print this as its prompt, so a result is complete once the buffer ends
	 * with it.
	 */
	private static final String PROMPT = "EndOfInput";
	
	public CommandClient(String host, int port) throws PssInternalException {
		m_host = host;
		try {
			
			
			m_socket=new Socket(host, port);
			m_buffer = new DynamicBufferOutputStream();
			// The reader thread keeps writing socket input into m_buffer while runCommand reads
			// from it.
			m_copyTaskOut = new StreamCopyTask(m_socket.getInputStream(), m_buffer);
			m_copyTaskOut.setConsoleDebug(false);
			m_copyTaskOut.setFlush(true);
			Thread t = new Thread(m_copyTaskOut,"copy-stream");
			t.start();
			
			
		} catch (Exception e){
			throw new InfraException(e,"failed connection to "+host+":"+port);
		}
		// The fixed 3 s sleep lets the server's reply arrive, so the clear below drops the
		// greeting and the output of the prompt change.
		sendData("set prompt="+PROMPT+"\n");
		EnhancedTime.sleep(1000 * 3);
		m_buffer.clear();
	}
	
	private void sendData(String data) throws PssInternalException{
		
		try {
			m_socket.getOutputStream().write(new EnhancedString(data).getBytes());
			m_socket.getOutputStream().flush();
		} catch (IOException e) {
			throw new InfraException(e,"failed sendind data to socket");
		}
		
	}
	
	public String runCommand(String command) throws Exception{
		return runCommand(command,60000);
	}
	/**
	 * timeout is in milliseconds and is checked after each 1 s sleep, so a wait can overrun it by
	 * up to about a second.
	 */
	public String runCommand(String command, long timeout) throws Exception{
		
		long startTime = System.currentTimeMillis();
		// Clearing before sending keeps earlier output out of this result.
		m_buffer.clear();
		sendData(command+"\n");
		// Polls once per second. On timeout the loop stops waiting and the call fails below.
		while (m_buffer.getResultString().endsWith(PROMPT)==false){
			EnhancedTime.sleep(1000 * 1);
			
			long curTime = System.currentTimeMillis();
			if (curTime - startTime > timeout){
				System.out.println("timeout on socket ("+timeout+") for command ("+command+") host("+m_host+")");
				break;
			}

			
			if (m_copyTaskOut.getError() != null){
				throw new Exception(m_copyTaskOut.getError());
			}
			
			// Stops waiting once the copy task has finished, since no more output can arrive.
			if (m_copyTaskOut.isDone()){
				System.out.println("communication is cut");
				break;
			}
		}
		
		// Strips the trailing PROMPT length and then the command's length from the front, so "dir"
		// + output + "EndOfInput" gives output. Output without the prompt is incomplete and fails.
		String ret = m_buffer.getResultString();
		if (!ret.endsWith(PROMPT)){
			throw new InfraException(null, "no prompt for command ("+command+") host("+m_host+")");
		}
		ret = ret.substring(0, ret.length() - PROMPT.length());
		// This guard keeps substring from throwing when the output is shorter than the command.
		if (ret.length()>=command.length()){
			ret = ret.substring(command.length());
		}
		
		return ret;
	}
	
	/**
	 * The socket is closed even if sending exit fails, and errors from close are ignored.
	 */
	public void free() throws PssInternalException{
		try {
			sendData("exit\n");
		} finally {
			try {
				m_socket.close();
			} catch (Exception e){
				
			}
		}
	}
	
}
