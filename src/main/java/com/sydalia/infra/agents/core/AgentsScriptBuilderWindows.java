/*
 * Supplies the batch text that AgentsScriptBuilder.buildScript joins in order, with the same
 * section layout as the ksh builder. The post-cd section defines a :DOAGENT subroutine that is
 * entered only through call. It runs one agent command into a per-agent log, appends that log to
 * %LOGALL% and records ok or failed. The agent lines are emitted after the :work label, so they
 * run only after the subroutine text has been jumped over.
 */
package com.sydalia.infra.agents.core;

public class AgentsScriptBuilderWindows extends AgentsScriptBuilder {

	protected String getStartSection() {
		return "@echo off\n\n";
	}
	
	protected String getPostCdSection() {
		String result="";
		result += CR; //once for end of cd
		result += CR; //once for blank line
		result += "set LOGALL=logs\\infra.agents.out"+CR;
		// Jumps past the subroutine body; without this the batch would fall into :DOAGENT with no
		// parameters.
		result += "goto work"+CR;
		result += CR;
		result += ":DOAGENT"+CR;
		result += TAB+"set AGENT=%1"+CR;
		result += TAB+"shift"+CR;
		result += TAB+"set AgentCommand=%1"+CR;
		result += TAB+"shift"+CR;
		result += CR;
		result += TAB+"set args="+CR;
		// Appends each remaining parameter to args until an empty one is met, because the
		// arguments arrive unquoted as separate parameters.
		result += TAB+":loop"+CR;
		result += TAB+"set NextArg=%1"+CR;
		result += TAB+"set args=%args% %NextArg%"+CR;
		result += TAB+"if %NextArg%x==x goto :run"+CR;
		result += TAB+"shift"+CR;
		result += TAB+"goto loop"+CR;
		result += TAB+":run"+CR;
		result += TAB+"set LOG=logs\\infra.agents.current.out"+CR;
		result += CR;
		result += TAB+"echo handling %AGENT%"+CR;
		result += TAB+"echo === handling %AGENT% (  %AgentCommand% %args% ) > %LOG%"+CR;
		result += TAB+"call %AgentCommand% %args%  >>%LOG% 2>&1"+CR;
		result += CR;
		
		result += TAB+"infra\\bin\\psin_analyze.exe -grep SUCCESS %LOG% > nul 2>&1"+CR;
		result += TAB+"set RC=%ErrorLevel%"+CR;
		result += TAB+"type %LOG%>>%LOGALL%"+CR;
		// Only errorlevel 3 from psin_analyze counts as failure; every other code is logged as ok.
		result += TAB+"if \"%RC%\"==\"3\" goto notfound"+CR;
		result += TAB+"echo === %AGENT% ok >> %LOGALL%"+CR;
		result += TAB+"goto remove"+CR;
		result += CR;
		result += TAB+":notfound"+CR;
		result += TAB+"echo === %AGENT% failed, see %LOGALL% for errors"+CR;
		result += TAB+"echo === %AGENT% failed >> %LOGALL%"+CR;
		result += CR;
		result += TAB+":remove"+CR;
		result += TAB+"del /q /f %LOG%"+CR;
		// Ends the subroutine, so control goes back to the line after the call.
		result += TAB+"goto :eof"+CR;
		result += CR;
		result += ":work"+CR;
		result += CR;
		return result;
	}

	@Override
	protected String getPostSentry(String operation) {
		String result = "";
		result += "echo \"===============================\" >>%LOGALL%"+CR;
		result += "echo \"" + operation + "ing agents\" >>%LOGALL%"+CR;
		result += "date/t >>%LOGALL%"+CR;
		result += "time/t >>%LOGALL%"+CR;
		result += "echo \"===============================\" >>%LOGALL%"+CR;
		return result;
	}

	@Override
	protected String getRemoveSentrySection() {
		return "del /q /f infra\\sentry\\agents\\*.* >>%LOGALL% 2>&1"+CR;
	}
	
	@Override
	protected String getEndSection() {
		String result="";
		result += "echo \"===============================\" >>%LOGALL%"+CR;
		result += "echo done >>%LOGALL%"+CR;
		result += "date/t >>%LOGALL%"+CR;
		result += "time/t >>%LOGALL%"+CR;
		result += "echo \"===============================\" >>%LOGALL%"+CR;
		return result;
	}
	
	@Override
	protected String getAgentCommand(String agentDescription, String cmd, String args) {
		String result = "";
		
		// Only the command is quoted and args stay bare, e.g. call :DOAGENT "desc" "cmd" -o start
		// -t FP, so the loop can read them one by one.
		result += "call :DOAGENT \"" + agentDescription + "\" \"" +  cmd + "\" " + args+CR;

		return result;
	}
	
}
