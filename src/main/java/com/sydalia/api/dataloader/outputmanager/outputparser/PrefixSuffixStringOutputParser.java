/*
 * Formats a record field as text by wrapping its string value between a configured prefix and
 * suffix.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

public class PrefixSuffixStringOutputParser extends AbstractOutputParser{

	protected String prefix;
	protected String suffix;
	
	@Override
	public void init(Conf conf) {
		super.init(conf);
		// Both keys default to empty, so an unconfigured parser returns the field value unchanged.
		this.prefix = conf.getString("prefix", "");
		this.suffix = conf.getString("suffix", "");
	}
	
	@Override
	public String parse(Record dataRecord) {
		return prefix + dataRecord.getStringValue(recordFieldName) + suffix;
	}
}
