package com.sydalia.api.dataloader.infra.record;

import com.sydalia.api.dataloader.utilities.DataLoaderRTException;

/**
 * A record used against its field definitions.
 */
public class RecordRTException extends DataLoaderRTException {
	private static final long serialVersionUID = 1L;

	public RecordRTException(String message) {
		super(message);
	}
}
