package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The output parsers of a file name builder, by field name; every child entry is a parser.
 */
public class OutputParserManager implements Configurable {
	protected HashMap<String, OutputParserInterface> m_parsers = new HashMap<String, OutputParserInterface>();

	public void init(Conf conf) {
		Iterator<Conf> iter = conf.getConfs();
		while (iter.hasNext()) {
			AbstractOutputParser parser = (AbstractOutputParser) InstanceFactory.newInstance(iter.next());
			m_parsers.put(parser.getFieldName(), parser);
		}
	}

	/**
	 * @return the parser of the field, or null if none is configured.
	 */
	public OutputParserInterface getParser(String fieldName) {
		return m_parsers.get(fieldName);
	}
}
