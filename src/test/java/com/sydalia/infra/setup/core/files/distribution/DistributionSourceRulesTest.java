package com.sydalia.infra.setup.core.files.distribution;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Partial staging packages of the distribution source are the base package name followed by "_"
 * and a number, e.g. psin_ba_aix_2.zip next to psin_ba_aix.zip.
 */
public class DistributionSourceRulesTest
{
    @Test
    public void partialStagingIsTheNumberedCopyOfAPackage()
    {
        assertTrue(DistributionSource.isPartialStaging("psin_ba_aix_2.zip"));
        assertFalse(DistributionSource.isPartialStaging("psin_ba_aix.zip"));
        assertFalse(DistributionSource.isPartialStaging("javalib.zip"));
    }
}
