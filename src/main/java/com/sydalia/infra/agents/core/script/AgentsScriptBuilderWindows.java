/*
 * Supplies the batch-file pieces that the base builder joins into one start or stop script. The
 * preamble sets %LOGALL% and jumps with goto past a :DOAGENT subroutine to the :work label. After
 * that come the log banners, sentry deletion and one call to :DOAGENT per agent.
 */
package com.sydalia.infra.agents.core.script;

/**
 * script builder class for windows.
 *
 */
public class AgentsScriptBuilderWindows extends AgentsScriptBuilder 
{
	protected String getStartSection()
	{
		return "@echo off\n\n";
	}

	protected String getPostCdSection()
	{
		// DOAGENT shifts off the description and the command as its first two arguments. It then
		// loops over the remaining arguments, wrapping each one in ### markers so that surrounding
		// quotes can be stripped before it is appended to args. The command runs into a temporary
		// log, psin_analyze searches that log for SUCCESS, and an error level of 3 counts as
		// failure; either way the log is appended to %LOGALL% and then deleted.
		return "\n\nset LOGALL=logs\\infra.agents.out\ngoto work\n\n" + 
		":DOAGENT\n" + 
		"\tset AGENT=%1\n" + 
		"\tshift\n" +
		"\tset AgentCommand=%1\n" + 
		"\tshift\n" +
		"\n" + 
		"\tset args=\n" + 
		"\t:loop\n" + 
		"\tset NextArg=%1\n" + 
		"\tif %NextArg%x==x goto :run\n" +
		"\tSET NextArg=###%NextArg%###\n" +
		"\tSET NextArg=%NextArg:\"###=%\n" +
		"\tSET NextArg=%NextArg:###\"=%\n" +
		"\tSET NextArg=%NextArg:###=%\n" +
		"\tset args=%args% %NextArg%\n" + 
		"\tshift\n" + 
		"\tgoto loop\n" + 
		"\t:run\n" +
		"\tset LOG=logs\\infra.agents.current.out\n\n" + 
		"\techo handling %AGENT%\n" + 
		"\techo === handling %AGENT% (  %AgentCommand% %args% ) > %LOG%\n" + 
		"\tcall %AgentCommand% %args%  >>%LOG% 2>&1\n\n" + 
		"\tinfra\\bin\\psin_analyze.exe -grep SUCCESS %LOG% > nul 2>&1\n" + 
		"\tset RC=%ErrorLevel%\n" + 
		"\ttype %LOG%>>%LOGALL%\n" + 
		"\tif \"%RC%\"==\"3\" goto notfound\n" + 
		"\techo === %AGENT% ok >> %LOGALL%\n" + 
		"\tgoto remove\n" + 
		"\n" + 
		"\t:notfound\n" + 
		"\techo === %AGENT% failed, see %LOGALL% for errors\n" + 
		"\techo === %AGENT% failed >> %LOGALL%\n" + 
		"\n" + 
		"\t:remove\n" + 
		"\tdel /q /f %LOG%\n" + 
		"\tgoto :eof\n" + 
		"\n:work\n\n";
	}

	protected String getPostSentry(String operation)
	{
		// With "start", this writes "starting agents", and date/t and time/t stamp the log.
		return "echo \"===============================\" >>%LOGALL%\n" +
		              "echo \"" + operation + "ing agents\" >>%LOGALL%\ndate/t >>%LOGALL%\ntime/t >>%LOGALL%\n" +
		              "echo \"===============================\" >>%LOGALL%\n";
	}

	protected String getRemoveSentrySection()
	{
		// This is added only for "start", and it quietly deletes every file in the agents sentry
		// folder.
		return "del /q /f infra\\sentry\\agents\\*.* >>%LOGALL% 2>&1\n";
	}	
	
	protected String getEndSection()
	{
		return  "echo \"===============================\" >>%LOGALL%\n" +
	    	    "echo done >>%LOGALL%\n" +
	    	    "date/t >>%LOGALL%\n" +
	    	    "time/t >>%LOGALL%\n" +
	    	    "echo \"===============================\" >>%LOGALL%\n";
	}
	
	// Intentional ;) space at the end to split the parameters
	protected String getAgentCommand(String classDescription, String agentFile, String parameters)
	{
		// The command and its parameters stay separate batch arguments, so :DOAGENT takes the
		// quoted command as %1 and rebuilds args from the remaining parameters.
		return "call :DOAGENT \"" + classDescription + "\" \"" + agentFile + "\" " + parameters + "\n";
	}
}
