package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.sharedutil.utilities.ApiException;

/**
 * An input file could not be read or its state kept.
 */
public class InputManagementException extends ApiException {
	private static final long serialVersionUID = 1L;

	public InputManagementException(String message) {
		super(message);
	}

	public InputManagementException(Throwable cause) {
		super(cause);
	}
}
