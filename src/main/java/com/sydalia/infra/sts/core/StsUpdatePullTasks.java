package com.sydalia.infra.sts.core;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;

/**
 *	Utility to assist in updating the pull tasks.
 */
public class StsUpdatePullTasks {
	/**
	 * Update the relevant pull tasks based on the given proxy which was added, modified, or deleted.
	 * 
	 * @param proxyId The proxy Id of the proxy that was added/modified/deleted.
	 * 
	 * @throws PssInternalException If an error occurs while updating the pull tasks.
	 */
	public void update( int proxyId ) throws PssInternalException
	{
		// Pull tasks are updated only when the PW Focal product is installed on the proxy. Both
		// aliases use the same proxy. For proxy 7, an alias looks like
		// "/proxy/7/product_n_code/<code>/FP".
		DbProxy proxy = DbProxy.loadById( proxyId, true );
		if( RegisteredProductPw.TYPE_FOCAL.isInstalled( proxy ) )
		{
			StsLogger.getLoader().finer( "1001346", "Updating task pools", null );
			CacheUpdate.updateAlias( "/proxy/" + proxyId + "/product_n_code/" + RegisteredProductPw.PRODUCT_CODE.getCode() + "/FP" );
			CacheUpdate.updateAlias( "/proxy/" + proxyId + "/product_n_code/" + RegisteredProductInsight.PRODUCT_CODE.getCode() + "/FP" );			
		}
	}

}
