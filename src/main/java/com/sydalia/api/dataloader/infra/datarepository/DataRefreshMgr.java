package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;

public class DataRefreshMgr {

  // Refresh time
  static long REFRESH_PERIOD = 10 * 60000; // 10 Min

  // Table of datarepositories sets
  static LinkedList<DataRepository> dataRepositories = new LinkedList<DataRepository> ();

  // Timer
  static Timer refreshTimer = new Timer();

  // static operations
  static {
    // Runs on class load, so refreshing starts without an explicit start call.
    start();
  }


  // ---------------------- Public operations ---------------------------------

  /**
   * Register DataRepository in the repositories list.
   * The repository set in the list to be refreshed.
   * @param dr DataRepository to be refreshed.
   */
  public synchronized static void register(DataRepository dr) {

    // No add if already exists in table
    boolean found = false;
    // Compares by reference, so only the same instance counts as a duplicate.
    Iterator<DataRepository> it = dataRepositories.iterator();
    while (it.hasNext()) {
        DataRepository other = it.next();
        if (dr == other) {
          found = true;
          break;
        }
    }

    if (found == false)
      dataRepositories.add(dr);
  }

  /**
   * Starts the periodic refresh of the registered repositories.
   */
  public synchronized static void start() {
    // Cancels any running timer first, so a second start never leaves two schedules.
    stop();

    // Daemon timer, so it does not keep the JVM alive; first run is immediate, then every 600000
    // ms.
    refreshTimer = new Timer(true);
    refreshTimer.schedule(new RefreshTimerTask(), 0, REFRESH_PERIOD);
  }

  public synchronized static void stop() {
    if (refreshTimer != null)
        refreshTimer.cancel();
    // A cancelled Timer cannot be rescheduled, which is why start always creates a new one.
    refreshTimer = null;
  }


  // ---------------------- Support opertions ---------------------------------

  /**
   * Reload the content of the data repositories set
   */
  synchronized static void reload() {
    Iterator<DataRepository> it = dataRepositories.iterator();
    while (it.hasNext()) {
        DataRepository dr = it.next();
        try {
          dr.reload();
        }
        catch (DataRepositoryException ex) {
          // A failing repository is logged and the rest are still reloaded.
          Logger.severe("9010039", null, new Object[] {ex});
        }
    }
  }
}
