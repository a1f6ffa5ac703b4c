package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.shared.util.time.I3Time;

/**
 * 
 * Writes the current time to output field.
 * 
 * Parameters:
 * 	out		(mandatory)	The field to write to
 *
 *	Example:
 *	{
 *		CurI3Timestamp
 * 			{
 * 				out = "MsmtTime"
 * 			}
 * 	}
 *
 * 	This example writes the current time to field MsmtTime.
 * 
 */
public class CurI3TimestampFunction extends AbstractFunction {
	
	public String out;
	
	@Override
	public void doFunc(Record inputRec, Record outputRec){
		
		// The input record is not read; the field named by out gets the current I3Time as a long.
		outputRec.setLongValue(out, I3Time.getTime());
	}
}
