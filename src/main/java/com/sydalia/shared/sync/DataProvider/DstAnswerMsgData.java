/*
 * Destination message data with a boolean answer status; the table-config-only constructor sets
 * the status to true, and the status-only one leaves the config null.
 */
package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.sync.Config.TableConfig;

public class DstAnswerMsgData extends DstMsgData {
	public boolean answerStatus=false;
	
	public DstAnswerMsgData() {}
	public DstAnswerMsgData(boolean _answerStatus, TableConfig _tc) {
		super(_tc);
		answerStatus=_answerStatus;
	}
	public DstAnswerMsgData(TableConfig _tc) {
		this(true,_tc);
	}
	public DstAnswerMsgData(boolean _answerStatus) {
		this(_answerStatus,null);
	}
	public boolean getAnswerStatus() {return answerStatus;}
}
