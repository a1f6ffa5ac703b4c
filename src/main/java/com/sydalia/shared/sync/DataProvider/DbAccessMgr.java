/*
 * Pairs a source and a destination access object and drives them together. Transaction calls go to
 * the source first, then to the destination. The max-update-time queries are delegated to the
 * matching side.
 */
package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.sql.Timestamp;

public class DbAccessMgr {
	protected SrcDbAccessInterface srcDbAccess;
	protected DstDbAccessInterface dstDbAccess;

	public DbAccessMgr(SrcDbAccessInterface _srcDbAccess, DstDbAccessInterface _dstDbAccess) {
		srcDbAccess = _srcDbAccess; 
		dstDbAccess = _dstDbAccess;
	}
	public boolean isValid() {
		// Both sides must exist and report valid; a null side makes the manager invalid rather
		// than failing.
		if (srcDbAccess == null || dstDbAccess == null) return false;
		if (! srcDbAccess.isValid() || ! dstDbAccess.isValid()) return false;
		return true;
	}
	/**
	 * passes the task parameters to both source and destination access
	 * 
	 * @return true if either side returned true
	 */
	public boolean setDependencies(TaskParameters taskParameters){
		boolean result = srcDbAccess.setDependencies(taskParameters);
		// The destination call is placed first in the expression so that || cannot skip it when
		// the source already returned true.
		result = dstDbAccess.setDependencies( taskParameters) || result;
		return result;
	}
	
	public void cleanup() throws PssInternalException {
		// These null checks, unlike the transaction methods, let cleanup run on a partly built
		// manager.
		if (srcDbAccess != null  ) srcDbAccess.cleanup();
		if (dstDbAccess != null  ) dstDbAccess.cleanup(); 
	}
	public void openTransaction() throws PssInternalException {
		// If the source throws, the destination is never opened.
		srcDbAccess.openTransaction();
		dstDbAccess.openTransaction();
	}
	public void commitTransaction() throws PssInternalException {
		srcDbAccess.commitTransaction();
		dstDbAccess.commitTransaction();
	}
	public void cancelTransaction() throws PssInternalException {
		srcDbAccess.cancelTransaction();
		dstDbAccess.cancelTransaction();
	}
	public Timestamp getDstMaxUpdateTime() throws PssInternalException {
		return dstDbAccess.getDstMaxUpdateTime();
	}
	public Timestamp getSrcMaxUpdateTime() throws PssInternalException {
		return srcDbAccess.getSrcMaxUpdateTime();
	}
	public SrcDbAccessInterface getSrc() {
		return srcDbAccess;
	}
	public DstDbAccessInterface getDst() {
		return dstDbAccess;
	}
}
