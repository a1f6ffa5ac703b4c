package com.sydalia.api.dataloader.stepsimp.ipdb;

import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.GlobalInstanceInterface;
import com.sydalia.api.sharedutil.utilities.Persistentable;

/**
 * IpRepository role: 
 * stores the IP data (IPData) and return it when asked 
 */

public interface IPRepository extends GlobalInstanceInterface, Configurable, Persistentable {
	public IPData findIPRange(long iPLong);
	public IPData findIPRange(String ipString);
	/**
	 * Callers must keep the returned repository, which is null when nothing could be loaded.
	 */
	public IPRepository load();
}
