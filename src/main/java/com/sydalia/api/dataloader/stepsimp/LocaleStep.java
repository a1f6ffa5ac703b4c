/*
 * Adds country, state and city IDs to each record by looking up the record's numeric host address
 * in an IP repository. init builds the repository named by the "locale-repository" configuration
 * entry, loads it and hands it the configured instance's persistent state. doStep throws if that
 * load did not succeed, and otherwise adds the record to the output list whether or not a location
 * was found.
 */
package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.AbstractStep;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.dataloader.stepsimp.ipdb.IPData;
import com.sydalia.api.dataloader.stepsimp.ipdb.IPRepository;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Collection;

/**
 * Add Locale info based on IP
 */
public class LocaleStep extends AbstractStep {
	public String fieldHostIP = null;
	public String fieldCountryID = null;
	public String fieldStateID = null;
	public String fieldCityID = null;
	
	protected IPRepository idIPRepository;

	@Override
	public void init(Conf conf) {
		super.init(conf);
		Object tempIDIPRepository = InstanceFactory.newInstance(conf.getConf("locale-repository"));
		if (tempIDIPRepository != null) {
			idIPRepository = ((IPRepository)tempIDIPRepository).load();
			if (idIPRepository != null) {
				// load() may return a different object than the one configured, so the configured
				// instance's persistent state is copied into the one that is kept.
				idIPRepository.setPersistent(tempIDIPRepository);
			}
		}
	}

	@Override
	public StepStatus doStep(Record record, Collection<Record> recordList)	throws StepException {
		if (idIPRepository == null) {
			throw new StepException("IP repository was not loaded.");
		}
		
		long longIPVal = record.getLongValue(fieldHostIP);
		IPData ipData = null;
		// An address of zero or below skips the lookup, leaving the record's location fields
		// untouched.
		if(longIPVal > 0){
		     ipData = idIPRepository.findIPRange(record.getLongValue(fieldHostIP));
		}
		
		if (ipData != null) {
			record.setLongValue(fieldCountryID, ipData.getCountryID());
			record.setLongValue(fieldStateID, ipData.getRegionID());
			record.setLongValue(fieldCityID, ipData.getCityId());
		}
		recordList.add(record);
		return StepStatus.OK;
	}

}
