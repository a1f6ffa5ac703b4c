package com.sydalia.insight.setup.components.types;

/**
 * Technology "VC" under the short name the tier and recommendation code use; the same technology
 * as TechnologyCodeVmwareCenter.
 */
public class TechnologyCodeVc extends TechnologyCodeVmwareCenter
{
	public TechnologyCodeVc()
	{
		super();
	}
}
