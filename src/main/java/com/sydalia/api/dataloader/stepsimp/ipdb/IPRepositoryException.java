/*
 * Checked exception carrying a message, created only within this package.
 */
package com.sydalia.api.dataloader.stepsimp.ipdb;

public class IPRepositoryException extends Exception {
	IPRepositoryException (String strMsg) {
		super(strMsg);
	}
	
}
