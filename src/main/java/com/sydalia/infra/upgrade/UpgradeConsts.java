/*
 * String constants for the upgrade package: two upgrade bundle identifiers and two suffixes that
 * are appended to commit-point names.
 */
package com.sydalia.infra.upgrade;

/**
 * 
 * Constants used during upgrade.
 */
public class UpgradeConsts {

  // upgrade-bundles
  public static final String PRE_UPGRADE_BUNDLE = "BU_IN_800_010";
  public static final String UPGRADE_BUNDLE = "BU_I3_800_500";

  // commit-points
  public static final String COMMIT_POINT_SUCCESS_POSTFIX = "_success";
  public static final String COMMIT_POINT_HANDLE_REGISTRY_SPECIFIC_FILES = "_handle_registry_specific_files";
}
