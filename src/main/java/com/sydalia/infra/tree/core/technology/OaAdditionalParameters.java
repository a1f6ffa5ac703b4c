package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

/**
 * (For {@link InstancesAdditionalParameters})<br>
 * This class is an inheritor of {@link GeneralAdditionalParameters}
 * this class implements loading additional parameters, that are specific for the Oracle Applications technology
 * <p> See {@link InstancesAdditionalParameters} for an overall explanation of parameters
 */
public class OaAdditionalParameters extends GeneralAdditionalParameters
{	
	/**
	 * Implementation of {@link GeneralAdditionalParameters#handleParameters}
	 */
	@Override
	public void handleParameters(Integer instanceId, HashMap<String,String> columns,
			HashMap<Integer, Parameters> additionalParameters) throws PssInternalException
	{
		super.handleParameters(instanceId, columns, additionalParameters);
		
		//REMARK: Add parameters of this technology specific properties
		addConnectedInstallationParameter(instanceId,columns,additionalParameters,
				RegisteredProductInsight.INSTALLATION_OA,"INSIGHT");
		//Database dependencies and parameters
		DbInstance oaInstance = DbInstance.loadById(instanceId.intValue(), true);
		// A missing instance or one with no dependent major instances stores "None" for both
		// database fields and stops here.
		if (oaInstance == null || oaInstance.getDependentMajorInstances().size() == 0)
		{
			//If OA doesn't have a real dependent database or a nun-real dependency (agent)
			//Or there is a problem with the dependency
			setParameterInAdditionalParameters(instanceId, "DATABASE_INSTANCE","None",additionalParameters);
			setParameterInAdditionalParameters(instanceId, "DATABASE_SERVER","None",additionalParameters);
			return;
		}
		// Only the first dependent major instance is used, even when there are several.
		DbInstance orInstance = oaInstance.getDependentMajorInstances().getFirst().getMajorInstance();
		setParameterInAdditionalParameters(instanceId, "DATABASE_INSTANCE",orInstance.getName(),additionalParameters);
		setParameterInAdditionalParameters(instanceId, "DATABASE_SERVER",orInstance.getServer().getName(),additionalParameters);
	}

}
