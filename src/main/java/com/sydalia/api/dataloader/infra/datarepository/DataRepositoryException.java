/*
 * Checked failure of a data repository or its store; SequenceMgr wraps SQL and connection-pool
 * exceptions into it through the cause constructor.
 */
package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.sharedutil.utilities.ApiException;

/**
 * A data repository or its data store failed.
 */
public class DataRepositoryException extends ApiException {
    private static final long serialVersionUID = 1L;

    public DataRepositoryException(String message) {
        super(message);
    }

    public DataRepositoryException(Throwable cause) {
        super(cause);
    }
}
