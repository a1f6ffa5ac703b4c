package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.controller.verify.TaskParameters;

/**
 * DB access interface - define the functionality required from data access classes 
 * derived from this interface in this context:
 * we described a logic which is processing data in some internal storage model, the 
 * goal of Data Access Objects is to perform CRUD access to data in relational data
 * source by objects from same basic structure ( defined by TableConfig and Data* 
 * classes ) as internally used in our program  
 * 
 */
public interface DbAccessInterface {
	/**
	 * A transaction is opened, changes are applied, then it is committed or cancelled; cleanup
	 * releases whatever the implementation holds. DbAccessMgr checks isValid on both sides.
	 */
	public boolean isValid();
	public void openTransaction() throws PssInternalException;
	public void commitTransaction() throws PssInternalException;
	public void cancelTransaction() throws PssInternalException;
	public void cleanup() throws PssInternalException;
    public boolean setDependencies(TaskParameters taskParameters);
}
