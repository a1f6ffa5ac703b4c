package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A function a record processor applies to an input and an output record. Its parameters are its
 * public String fields: each takes the text of the configuration entry of the same name, e.g.
 * &lt;out&gt;MsmtTime&lt;/out&gt; sets the field out.
 */
public abstract class AbstractFunction implements Configurable {
	public void init(Conf conf) {
		Field[] fields = getClass().getFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			if (field.getType() != String.class || Modifier.isStatic(field.getModifiers()))
				continue;
			String value = conf.getString(field.getName(), null);
			if (value == null)
				continue;
			try {
				field.set(this, value.trim());
			}
			catch (IllegalAccessException ex) {
				throw new ConfigurationException(ex);
			}
		}
	}

	public abstract void doFunc(Record inputRec, Record outputRec);
}
