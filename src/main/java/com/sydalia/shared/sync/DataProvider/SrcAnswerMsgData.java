package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.sync.Config.TableConfig;

/**
 * result of get command to the src node.<br>
 * carry the result in a vector
 * 
 */
public class SrcAnswerMsgData extends SrcMsgData
{

	public boolean answerStatus = false; 

	/*
	 * empty for clone . in order to fill
	 */
	public SrcAnswerMsgData()
	{		
	}
	
	/*
	 * answer with the given status for the given table config
	 */
	public SrcAnswerMsgData(boolean _answerStatus, TableConfig _tc)
	{
		super(_tc);
		answerStatus = _answerStatus;
	}
	/*
	 * successful answer for the given table config
	 */
	public SrcAnswerMsgData(TableConfig _tc)
	{
		this(true,_tc);
	}
	
	/*
	 * answer with the given status and no table config
	 */
	public SrcAnswerMsgData(boolean _answerStatus)
	{
		this(_answerStatus,null);
	}	
	
	/**
	 * m_actionVec is created only by the constructors that take a table config. After the no-arg
	 * constructor it stays null until filled, and addResult then throws NullPointerException.
	 */
	public void addResult(DataInterface data)
	{
		m_actionVec.addElement(data);
	}
	
	public boolean getAnswerStatus()
	{
		return answerStatus;
	}
}
