/*
 * Chooses the injector type for a table from StsLoaderTypeNoMemory's checks. The smart-link check
 * wins over the correlation check, and any other table gets a plain StsDataInjector.
 */
package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderTypeNoMemory;
import com.sydalia.shared.exception.PssInternalException;

public class DataInjectorFactory {

	public static StsDataInjector produceInjector(String tableName, String[] columns) throws PssInternalException {

		if (StsLoaderTypeNoMemory.isSmartLink(tableName)){
			return new StsSmartuneDataInjector(tableName, columns);
		}
		if (StsLoaderTypeNoMemory.isCorrelation(tableName)){
			return new StsCorrelationDataInjector(tableName,columns);
		}
		return new StsDataInjector(tableName, columns);
	}
}
