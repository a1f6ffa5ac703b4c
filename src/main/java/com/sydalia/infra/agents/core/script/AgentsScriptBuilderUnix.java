/*
 * Supplies the ksh text pieces that the base builder joins into one start or stop script. The
 * header and a preamble come first; the preamble sources the aliases and defines a DOAGENT
 * function, and log banners follow. Each agent then gets a DOAGENT call that runs its command into
 * a temporary log, checks that log for a success line, and appends it to the shared $LOGALL file.
 */
package com.sydalia.infra.agents.core.script;

/**
 * script builder class for unix.
 *
 */
public class AgentsScriptBuilderUnix extends AgentsScriptBuilder 
{
	protected String getStartSection()
	{
		return "#!/bin/ksh\n\n";
	}

	protected String getPostCdSection()
	{
		// If sourcing the alias file returns nonzero, the script returns that code at once.
		// DOAGENT reports failure only when grep exits 1, meaning no line in the log starts with
		// "+", optional spaces and SUCCESS.
		return "\n\n" +
		       ". infra/bin/psin_set_aliases.sh\n" +
		       "RC=$?\n" +
		       "if [ \"$RC\" != \"0\" ]; then\n" +
		       "\treturn $RC\n" +
		       "fi\n\n\n" +
		       "LOGALL=logs/infra.agents.out\n\n" + 
		       "function DOAGENT\n" + 
		       "{\n" +
		       "\tAGENT=$1\n" +
		       "\tCMD=$2\n\n" +
		       "\tLOG=logs/infra.agents.current.out\n\n" +
		       "\techo \"handling $AGENT\"\n" + 
		       "\techo \"===>handling $AGENT (  $CMD  )\" > $LOG\n" +
		       "\teval $CMD  >>$LOG 2>&1\n\n" +
		       "\tgrep \"^+ *SUCCESS\" $LOG > /dev/null \n" +
		       "\tRC=$?\n" +
		       "\tcat $LOG>>$LOGALL\n" +
		       "\tif [ $RC -eq 1 ] ; then\n" +
		       "\t\techo \"===>$AGENT failed, see $LOGALL for errors\"\n" +
		       "\t\techo \"===>$AGENT failed\" >> $LOGALL\n" +
		       "\telse\n" +
		       "\t\techo \"===>$AGENT ok\" >> $LOGALL\n" +
		       "\tfi\n\n" +
		       "\trm $LOG\n" +
		       "}\n\n\n";
	}

	protected String getPostSentry(String operation)
	{
		// The operation word gets "ing" appended, so "start" writes "starting agents" to the log.
		return "echo \"===============================\" >>$LOGALL\n" +
		              "echo \"" + operation + "ing agents\" >>$LOGALL\n" +
		              "echo `date` >>$LOGALL\n" +
		              "echo \"===============================\" >>$LOGALL\n";
	}

	protected String getRemoveSentrySection()
	{
		// The base builder adds this only for "start", so the stale sentry files are cleared
		// before the agents are launched.
		return "rm -f ./infra/sentry/agents/* >>$LOGALL 2>&1\n";
	}	
	
	protected String getEndSection()
	{
		return  "echo \"===============================\" >>$LOGALL \n" +
		        "echo \"done\" >>$LOGALL \n" +
		        "echo `date` >>$LOGALL \n" +
		        "echo \"===============================\">>$LOGALL \n";
	}
	
	// Intentional ;) space at the end to split the parameters
	protected String getAgentCommand(String classDescription, String agentFile, String parameters)
	{
		// The agent file and its parameters go into one quoted argument, which DOAGENT receives as
		// $2 and runs through eval.
		return "DOAGENT \"" + classDescription + "\" \"" + agentFile + " " + parameters + "\"" + "\n";
	}
}
