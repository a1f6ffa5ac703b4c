package com.sydalia.api.dataloader.infra.transaction;

import java.io.Serializable;

/**
 * Keeps each transaction user's state in two phases: prepare stores it aside, commit makes it the
 * state load returns, rollback drops what was prepared.
 */
public interface TransactionManagerIntrface
{
	public void subscribe(Object transactionUser);

	public void prepare(Object saver, Serializable info) throws TransSaveException;

	public void commit(Object saver) throws TransSaveException;

	public void rollback(Object saver);

	/**
	 * @return the last committed state of the loader, or null if none was committed.
	 */
	public Object load(Object loader) throws TransLoadException;
}
