/*
 * Checks that the licensed features of this agent's product and installation have valid licenses.
 * The feature codes come from a database query keyed by installation and product codes. Each
 * feature that the current edition treats as license related is checked with a license client, and
 * one message is added for each feature that fails. Features the edition does not treat as license
 * related are skipped.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.edition.AbstractEdition;
import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.lm.LCClient;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.ArrayList;
import java.util.List;

public class AnalyzerLicense extends AbstractRemoteIvpAnalyzer
{
	//---------------------------------------------------------------------------
	@Override
	public void analyzeOnLocalMachine() throws PssInternalException
	{
		ProductCode productCode = getAgent().getProductCode();
		InstallationCode installationCode = getAgent().getInstallationCode();
		
		List<String> features = getFeature(productCode,installationCode);
		checkLicense(productCode,installationCode,features);
	}
	
	//---------------------------------------------------------------------------
	protected List<String> getFeature(ProductCode productCode, InstallationCode installationCode ) throws PssInternalException
    {
    	ArrayList<String> features = new ArrayList<String>();
    	
		Parameters parameters = new Parameters();
		parameters.setParameter("installation", installationCode.getCode());
		parameters.setParameter("product", productCode.getCode());
		// Runs the named query "GetFeatuesForAgent" from in_license.xml with the installation and
		// product parameters; each row adds its FEATURE_CODE, so an empty result leads to no
		// checks at all.
		I3DbQuery query = new I3DbQuery("GetFeatuesForAgent", "in_license.xml", parameters);
		while (query.skipToNextRow())
		{
			features.add(query.getCurrentRowColumnValue("FEATURE_CODE"));
		}
		
		return features;
	}
	
	//---------------------------------------------------------------------------
	private void checkLicense(ProductCode productCode, InstallationCode installationCode ,List<String> features) throws PssInternalException
	{
		AbstractEdition edition = FactoryEdition.getEdition();
		for (String feature : features)
		{
			if (!edition.isLicenseRelated(productCode,installationCode,feature))
			{
				continue;
			}
			
			// A fresh client is built for each feature; an invalid result yields a message
			// carrying the feature, product and installation codes.
			LCClient cl = new LCClient(productCode.getCode(), installationCode.getCode(), feature);
            if (!cl.isValid())
            {
        		UiMessage msg = new UiMessage(11585,"no license");
        		msg.setParameter("feature",feature);
        		msg.setParameter("product",productCode.getCode());
        		msg.setParameter("installation",installationCode.getCode());
				addMessage(msg);
            }
		}
	}
}
