/*
 * Supplies the ksh text that AgentsScriptBuilder.buildScript joins in order: the shebang, the cd
 * line, this post-cd section, the sentry cleanup (start only), the banner, one DOAGENT line per
 * agent and the closing banner. The post-cd section sources the alias script and defines DOAGENT,
 * which every agent line calls, so it must come before any agent line. Script output is appended
 * to logs/infra.agents.out through $LOGALL.
 */
package com.sydalia.infra.agents.core;

public class AgentsScriptBuilderUnix extends AgentsScriptBuilder {

	protected String getStartSection() {
		return "#!/bin/ksh\n\n";
	}
	
	protected String getPostCdSection() {
		String result = "";
		result += CR; //once for end of cd
		result += CR; //once for blank line
		result += "." + " infra/bin/psin_set_aliases.sh"+CR;
		result += "RC=$?"+CR;
		// A nonzero exit from sourcing the alias script is handed to return before any agent line
		// is reached.
		result += "if [ \"$RC\" != \"0\" ]; then"+CR;
		result += TAB+"return $RC"+CR;
		result += "fi"+CR;
		result += CR; //once for end of fi
		result += CR; //once for blank line
		
		result += "LOGALL=logs/infra.agents.out"+CR;
		
		result += CR;
		result += "function DOAGENT"+CR;
		result += "{"+CR;
		result += TAB+"AGENT=$1"+CR;
		result += TAB+"CMD=$2"+CR;
		result += CR;
		result += TAB+"LOG=logs/infra.agents.current.out"+CR;
		result += CR;
		result += TAB+"echo \"handling $AGENT\""+CR;
		result += TAB+"echo \"===>handling $AGENT (  $CMD  )\" > $LOG"+CR;
		// eval splits the single quoted command string from getAgentCommand back into the program
		// and its arguments.
		result += TAB+"eval $CMD  >>$LOG 2>&1"+CR;
		result += CR;
		
		result += TAB+"grep \"^+ *SUCCESS\" $LOG > /dev/null "+CR;
		result += TAB+"RC=$?"+CR;
		result += TAB+"cat $LOG>>$LOGALL"+CR;
		// Only grep's code 1, meaning no line starting with + and SUCCESS, marks the agent as
		// failed; any other code is logged as ok.
		result += TAB+"if [ $RC -eq 1 ] ; then"+CR;
		result += TAB+TAB+"echo \"===>$AGENT failed, see $LOGALL for errors\""+CR;
		result += TAB+TAB+"echo \"===>$AGENT failed\" >> $LOGALL"+CR;
		result += TAB+"else"+CR;
		result += TAB+TAB+"echo \"===>$AGENT ok\" >> $LOGALL"+CR;
		result += TAB+"fi"+CR;
		result += CR;

		result += TAB+"rm $LOG"+CR;
		
		result += "}"+CR;
		result += CR;
		result += CR;
		return result;
	}

	@Override
	protected String getPostSentry(String operation) {
		String result = "";
		result += "echo \"===============================\" >>$LOGALL"+CR;
		result += "echo \"" + operation + "ing agents\" >>$LOGALL"+CR;
		result += "echo `date` >>$LOGALL"+CR;
		result += "echo \"===============================\" >>$LOGALL"+CR;
		return result;
	}
	
	@Override
	protected String getRemoveSentrySection() {
		return "rm -f ./infra/sentry/agents/* >>$LOGALL 2>&1"+CR;
	}

	@Override
	protected String getEndSection() {
		String result = "";
		result += "echo \"===============================\" >>$LOGALL "+CR;
		result += "echo \"done\" >>$LOGALL "+CR;
		result += "echo `date` >>$LOGALL "+CR;
		result += "echo \"===============================\">>$LOGALL "+CR;
		return result;
	}
	
	@Override
	protected String getAgentCommand(String agentDescription, String cmd, String args) {
		String result = "";

		// Command and args sit inside one pair of quotes, so DOAGENT receives exactly two
		// parameters: the description and the whole command line.
		result += "DOAGENT \"" + agentDescription + "\" \"" +  cmd + " " + args + "\"" +CR;
		
		return result;
	}
	
}
