package com.sydalia.shared.retriever;

import java.util.HashMap;

/**
 * Receives an answer one piece at a time: for each rowset setNextRowset, setRowsetInfo, one
 * setNextRow per row, then setErrorBlock (code 0 when the rowset has no error).
 */
public interface RetrieverRowsetsStreamInterface
{
	public void setNextRowset(String status) throws Exception;

	public void setRowsetInfo(int affectedRows, boolean moreRows) throws Exception;

	public void setNextRow(HashMap rowValues, int rowNum, boolean isRowFilled) throws Exception;

	public void setErrorBlock(int code, String errMessage, int externalVendorCode, String externalVendorMessage) throws Exception;
}
