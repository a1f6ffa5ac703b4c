package com.sydalia.api.dataloader.parser;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The parsers of a record type's input columns, by column name; every child entry is a parser.
 */
public class ParserManager implements Configurable {
    protected HashMap<String, ParserInterface> m_parsers = new HashMap<String, ParserInterface>();

    public void init(Conf conf) {
        Iterator<Conf> iter = conf.getConfs();
        while (iter.hasNext()) {
            AbstractParser parser = (AbstractParser) InstanceFactory.newInstance(iter.next());
            m_parsers.put(parser.getFieldName(), parser);
        }
    }

    /**
     * @return the column's parser, or null when the column is not read.
     */
    public ParserInterface getParser(String columnName) {
        return m_parsers.get(columnName);
    }
}
