package com.sydalia.infra.transport.windows.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.shared.exception.PssInternalException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A command's output counts only up to the prompt: a command server that echoes the command, its
 * output and the prompt gives that output, and one that closes the connection before the prompt
 * fails the command at once.
 */
public class CommandClientRulesTest
{
	@Test
	public void outputWithoutThePromptFailsTheCommand() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0))
		{
			Thread commandServer = new Thread(() -> {
				try (Socket socket = server.accept())
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					OutputStream out = socket.getOutputStream();
					in.readLine(); // set prompt
					out.write((in.readLine() + "-output-EndOfInput").getBytes(StandardCharsets.UTF_8));
					out.flush();
					out.write((in.readLine() + "-partial").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
				catch (Exception e)
				{
				}
			});
			commandServer.start();

			CommandClient client = new CommandClient("localhost", server.getLocalPort());
			assertEquals("-output-", client.runCommand("echo", 20000));
			long start = System.currentTimeMillis();
			try
			{
				client.runCommand("dir", 20000);
				fail("output cut before the prompt must fail");
			}
			catch (PssInternalException expected)
			{
				assertTrue(System.currentTimeMillis() - start < 10000);
			}
		}
	}
}
