package com.sydalia.shared.util.controller.report.message;

import com.sydalia.api.sharedutil.configuration.Configurable;

import java.util.List;

/**
 * A message text and the names of the rule status values that fill its parameters, in order.
 */
public interface Message extends Configurable
{
	public String getText();

	public List<String> getParametersNames();
}
