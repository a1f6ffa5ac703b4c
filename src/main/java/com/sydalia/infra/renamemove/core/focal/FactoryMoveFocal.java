/*
 * Picks the MoveFocal subclass that will move a product's focal installation from one server to
 * another, using the product code parsed from the given string. It then calls init with the move
 * parameters, so the object it returns is ready for move().
 */
package com.sydalia.infra.renamemove.core.focal;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.PssInternalException;

public class FactoryMoveFocal
{
	/**
	 * The order of the checks matters. The infrastructure product is tested first, so it gets
	 * MoveFocalI3fp even if isFrameworkProduct would also accept it. The DotNet, J2ee and SAP
	 * codes get MoveFocalManualMode, and any product that none of the earlier tests match gets
	 * MoveFocalIncludingSetupIndepth.
	 */
	public MoveFocal produce(String user, DbProxy proxy, String productCodeString, String oldServer, String newServer, SetupParameters setupParameters, String cdPath) throws PssInternalException
	{
		ProductCode productCode = RegisteredProducts.getInstance().produceProduct(productCodeString);
		MoveFocal moveFocal;
		
		if (RegisteredProductInfrastructure.PRODUCT_CODE.equals(productCode))
		{
			moveFocal = new MoveFocalI3fp();
		}
		else if (SetupProcessFramework.isFrameworkProduct(productCode))
		{
			moveFocal = new MoveFocalIncludingSetupFramework();
		}
		else
		{
			if (RegisteredProductDotNet.PRODUCT_CODE.equals(productCode) ||
				RegisteredProductJ2ee.PRODUCT_CODE.equals(productCode) ||
				RegisteredProductSap.PRODUCT_CODE.equals(productCode))
			{
				moveFocal = new MoveFocalManualMode();
			}
			else
			{
				moveFocal = new MoveFocalIncludingSetupIndepth();
			}
		}
		
		// init must run before the object is used, because every MoveFocal getter reads fields
		// that only init sets. Note that user and setupParameters are passed in a different order
		// than this method receives them.
		moveFocal.init(proxy, productCode, oldServer, newServer, setupParameters, user, cdPath);
		
		return moveFocal;
	}
}
