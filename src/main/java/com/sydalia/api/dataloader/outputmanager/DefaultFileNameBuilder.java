/*
 * Builds output file names by joining an optional prefix, one part per configured field and an
 * optional postfix with underscores, then adding an extension. init must run first, because it
 * sets the field list, the prefix, the postfix and the parser manager. For example, prefix "out",
 * fields [name, timestamp] and no postfix give "out_" + parsed name + "_ts" + millis + "_"; the
 * trailing underscore is then cut and ".dat" is added. Signature names are derived from data names
 * by swapping the extension.
 */
package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.outputmanager.outputparser.OutputParserInterface;
import com.sydalia.api.dataloader.outputmanager.outputparser.OutputParserManager;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

public class DefaultFileNameBuilder implements FileNameBuilder,Configurable
{
	protected final String TIMESTAMP = "timestamp";
	protected final String FIELD_SEPARATOR = "_";

	protected String m_signatureFileExt;
	
	protected String m_dataFileExt;
	
	protected String fileNamePrefix;
	
	protected String fileNamePostFix;
	
	protected OutputParserManager opm;

	protected String[] fileNamefields;
	
	public DefaultFileNameBuilder()
	{
	}

	public DefaultFileNameBuilder(String signatureFileExt, String dataFileExt)
	{
		m_signatureFileExt = signatureFileExt;
		m_dataFileExt = dataFileExt;
	}
	
	public void init(Conf conf)
	{
		m_signatureFileExt = conf.getString("signature-file-ext");
		m_dataFileExt = conf.getString("data-file-ext");
		// When "fields-order" is absent, the name is built from the single field "name".
		fileNamefields = conf.getStringArray("fields-order","name");
		fileNamePrefix  = conf.getString("file-name-prefix","");
		// The separator is appended only when a prefix exists, so an empty prefix adds nothing to
		// the name.
		if(!fileNamePrefix.equals("")){
			fileNamePrefix +=FIELD_SEPARATOR;
		}
		fileNamePostFix  = conf.getString("file-name-postfix","");
		if(!fileNamePostFix.equals("")){
			fileNamePostFix +=FIELD_SEPARATOR;
		}
		opm =(OutputParserManager) InstanceFactory.newInstance(conf.getConf("parser"));
	}

	public String getFileName(Record keyRecord,String fileExt)
	{
		String fileName = fileNamePrefix;

		for (int i = 0; i < fileNamefields.length; i++) {

			String curField = fileNamefields[i];
			// The keyword is matched case-insensitively and produces "ts" followed by the current
			// milliseconds, so two calls can give different names for the same key.
			if(curField.equalsIgnoreCase(TIMESTAMP)){
				fileName += "ts"+System.currentTimeMillis()+FIELD_SEPARATOR;
			} else {
				// get the parser of the field
				OutputParserInterface opi =opm.getParser(curField);
				fileName += opi.parse(keyRecord)+FIELD_SEPARATOR;
			}
		}
		//remove last underscore
		fileName +=fileNamePostFix;
		// Every non-empty piece ends with an underscore, so cutting the last character removes
		// exactly one trailing separator. With no prefix, fields or postfix, the name is just "."
		// plus the extension.
		if(!fileName.equals("")){
			fileName = fileName.substring(0, fileName.length()-1);
		}
		fileName+="."+fileExt;
		return fileName;
	}

	public String getDataFileName(Record keyRecord)
	{
		return getFileName(keyRecord,m_dataFileExt);
	}

	/**
	 * Assumes fileName ends with the data extension; for example, "a_b.dat" with "dat" and "sig"
	 * becomes "a_b.sig".
	 */
	public String getSignFileName(String fileName)
	{
		return fileName.substring(0,fileName.length()-m_dataFileExt.length())+m_signatureFileExt;
	}

	protected String getFileName(String fileName,String srcExt,String dstExt)
	{
		return fileName.substring(0,fileName.length()-srcExt.length())+dstExt;
	}

	public String getSignatureFileExt() {
		return m_signatureFileExt;
	}

	public String getDataFileExt() {
		return m_dataFileExt;
	}

}
