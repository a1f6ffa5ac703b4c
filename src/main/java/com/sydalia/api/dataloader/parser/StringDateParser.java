/*
 * Converts a date string into epoch milliseconds using a configured SimpleDateFormat pattern and
 * stores the result as a long field on the record.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

import java.text.SimpleDateFormat;

public class StringDateParser extends AbstractParser
{
	SimpleDateFormat df;

	@Override
	public void init(Conf conf)
	{
		super.init(conf);
		this.df		= new SimpleDateFormat(conf.getString("date-format"));
	}

	@Override
	public void parse(Record record, Object value)
	{
		long num = 0;
		try
		{
			// A null or non-string value also ends in the catch, so it is stored as 0 too.
			num = df.parse((String)value).getTime();
		}
		catch (Exception e)
		{
			// unparsable values are stored as 0
		}
		
		record.setLongValue(recordFieldName, num);
	}
}
