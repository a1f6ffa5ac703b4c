/*
 * Builds file names as a technology code followed by one underscore-separated part per configured
 * field, then the extension. For example, code "T1" and fields [a, b] whose parsers return "x" and
 * "y" give "T1_x_y.dat". It keeps the parent's configuration and signature-name logic but replaces
 * only the data-name construction.
 */
package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.outputmanager.outputparser.OutputParserInterface;
import com.sydalia.api.sharedutil.configuration.Conf;

public class TacFileNameBuilder extends DefaultFileNameBuilder {

	protected String technologyCode;

	public TacFileNameBuilder()
	{
	}

	public TacFileNameBuilder(String signatureFileExt, String dataFileExt)
	{
		super(signatureFileExt,dataFileExt);
	}

	public void init(Conf conf)
	{
		super.init(conf);
		// Read after super.init, which has already set up the fields and the parser manager this
		// name format uses.
		technologyCode = conf.getString("technology-code");
	}

	/**
	 * Prefix, postfix and the timestamp keyword are ignored here: every field, including
	 * "timestamp", is passed to its parser, and a null technology code is appended as the text
	 * "null".
	 */
	public String getFileName(Record keyRecord,String fileExt)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(technologyCode);
		for (int i = 0; i < fileNamefields.length; i++) {
				String curField = fileNamefields[i];
				// get the parser of the field
				OutputParserInterface opi =opm.getParser(curField);
				sb.append("_"+opi.parse(keyRecord));
		}
		return  sb.append("."+fileExt).toString();
	}

}
