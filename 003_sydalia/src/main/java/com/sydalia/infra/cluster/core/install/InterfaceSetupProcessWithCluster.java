package com.sydalia.infra.cluster.core.install;

/**
 * Marks a setup process that can install on a cluster: its summary names the cluster, through the
 * "is-cluster" and "cluster-name" parameters, rather than the instance.
 */
public interface InterfaceSetupProcessWithCluster
{
}
