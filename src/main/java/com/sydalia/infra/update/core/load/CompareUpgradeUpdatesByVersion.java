package com.sydalia.infra.update.core.load;

import com.sydalia.infra.update.core.Update;

import java.util.Comparator;

/**
 * Orders upgrade updates by the version they upgrade to, oldest first.
 */
public class CompareUpgradeUpdatesByVersion implements Comparator<Update>
{
    @Override
    public int compare(Update first, Update second)
    {
        return first.getManifest().getVersions().getI3UpgradeVersion().compareTo(second.getManifest().getVersions().getI3UpgradeVersion());
    }
}
