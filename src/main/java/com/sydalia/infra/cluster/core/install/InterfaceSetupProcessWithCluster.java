package com.sydalia.infra.cluster.core.install;

/**
 * Marks a setup process whose instances can be installed as a cluster.
 */
public interface InterfaceSetupProcessWithCluster
	{
	}
