package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;

/**
 * The live parts a reloaded output state is rebuilt from: the configured record (its field
 * definitions), branch manager, branch prototype and output handler manager.
 */
public class PersistentObject
{
	protected Record m_record;
	protected BranchManager m_branchManager;
	protected Branch m_branch;
	protected Object m_outputHandlerMgr;

	public Record getRecord()
	{
		return m_record;
	}

	public void setRecord(Record record)
	{
		m_record = record;
	}

	public BranchManager getBranchManager()
	{
		return m_branchManager;
	}

	public void setBranchManager(BranchManager branchManager)
	{
		m_branchManager = branchManager;
	}

	public Branch getBranch()
	{
		return m_branch;
	}

	public void setBranch(Branch branch)
	{
		m_branch = branch;
	}

	public Object getOutputHandlerMgr()
	{
		return m_outputHandlerMgr;
	}
}
