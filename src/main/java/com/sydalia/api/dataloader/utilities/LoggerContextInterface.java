package com.sydalia.api.dataloader.utilities;

import com.sydalia.api.sharedutil.utilities.Logger;

/**
 * Defines a set of constants
 * that provide specific context to specific functions within DataLoader
 *
 */
public interface LoggerContextInterface
{
	/**
	 * Evaluated once when the interface is initialized, so later context changes are not seen.
	 * With no context set, DL_STATISTICS is "com.sydalia.api.dataloader.statistics".
	 */
	String DATALOADER_CONTEXT =
		(Logger.getContext()==null?"com.sydalia.api.dataloader":Logger.getContext());
	String DL_STATISTICS = DATALOADER_CONTEXT+".statistics";
	String DL_INPUT_MANAGER = DATALOADER_CONTEXT+".inputmanagement";
	String DL_REPOSITORY = DATALOADER_CONTEXT+".datarepository";

}
