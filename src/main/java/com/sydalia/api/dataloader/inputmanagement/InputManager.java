package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

/**
 * A source of input records.
 */
public interface InputManager extends Configurable {
	public void init(Conf conf);

	/**
	 * @return false while input should be held back.
	 */
	public boolean isToRun();
}
