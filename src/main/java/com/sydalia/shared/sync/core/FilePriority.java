/*
 * Named sync-file priority levels, each wrapping a float in the shared Priority type; SyncFile
 * orders files by comparing them.
 */
package com.sydalia.shared.sync.core;

import com.sydalia.infra.setup.core.types.Priority;

public class FilePriority extends Priority
{
  public FilePriority( float priority )
  {
    super( priority );
  }

  /**
   * Levels step by 1000, from MAIN at 1000 to DIM at 5000.
   */
  public static final FilePriority MAIN = new FilePriority(1000);
  public static final FilePriority INFRA_PW_AND_EVENTS_DIFF = new FilePriority(2000);
  public static final FilePriority INFRA_PW_NOTIFY = new FilePriority(3000);
  public static final FilePriority PRODUCTS = new FilePriority(4000);
  public static final FilePriority DIM = new FilePriority(5000);
}
