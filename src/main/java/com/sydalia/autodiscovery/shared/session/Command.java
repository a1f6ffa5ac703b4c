/*
 * Holds a command name, its arguments and an optional stream fed to the command as input;
 * getCommandwithArgs joins name and arguments with single spaces, e.g. dir with {"/b"} gives dir
 * /b.
 */
package com.sydalia.autodiscovery.shared.session;

import java.io.InputStream;

/**
 * This class wraps a command to be passed to a session, it contains the method invokation and there
 * respective arguments.
 */
public class Command {
	
	private String m_commandName = "";
	
	private String[] m_arguments;

	private InputStream m_inputStream;
	
	public Command(String commandName){
		this(commandName,null, null);
	}

	public Command(String commandName, String[] args){
		this(commandName,args, null);
	}

	public Command(String commandName, String[] args, InputStream inputStream){
		m_commandName = commandName;
		// Null arguments become an empty array, so getCommandwithArgs then returns the bare name.
		m_arguments = ( args != null ) ? args : new String[0];
		m_inputStream = inputStream;
	}

	public String getCommandwithArgs(){
	    
	    String args="", delimiter=" ";
	    for (int i=0;i<m_arguments.length;i++)
	    	args+=delimiter+m_arguments[i];
	    
		return m_commandName + args;
	}
	
	public InputStream getInputStream(){
		return m_inputStream;
	}
	
	public String toString(){
		
		if (m_commandName == null) {
			return "";
		}
		return "command: " + m_commandName;
	}
	
    /**
     * Stores args exactly as passed, without the constructor's null-to-empty substitution.
     */
    public void setCommand(String command, String[] args ){
        m_commandName=command;
        m_arguments=args;
    }
}
