/*
 * Handles the upgrade-complete request. It only checks that the upgrade script's success marker
 * file exists, and it leaves the response element untouched.
 */
package com.sydalia.infra.upgrade.requests;

import com.sydalia.infra.upgrade.UpgradeConsts;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.File;
import java.io.InputStream;

import org.jdom.Element;

/**
 * Check upgrade complete
 * 
 */
public class RequestCheckUpgradeComplete implements InterfaceRequestXml {
  public static final String REQUEST_CODE = "upgrade-complete";

  @Override
  public InputStream getReturnedStream() throws Throwable {
    // No stream is returned; the whole result is carried by whether doWork throws.
    return null;
  }

  @Override
  public void doWork(Element request, Element response) throws Throwable {
    // The path is relative to the process working directory. The file name is built from the
    // script prefix, the success suffix and .out.
    File successTerminationPointFile = new File("./infra/patch-scripts/infra.upgrade_to_9.0" + UpgradeConsts.COMMIT_POINT_SUCCESS_POSTFIX + ".out");
    // A missing marker raises error 17749.
    if (!successTerminationPointFile.exists())
      throw new InfraException(17749, "Upgrade script failed. Check logs for details");
  }
}
