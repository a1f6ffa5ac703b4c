/*
 * Handles the copy-staging-to-gui XML request. It fetches a named file from the distribution
 * source, using either the main infrastructure proxy or the proxy of a named system environment,
 * and copies it into the staging folder under GUI_DISTRIBUTION. The target path is checked before
 * the file is fetched, and nothing is written to the response.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.File;
import java.io.InputStream;

import org.jdom.Element;

public class RequestCopyStagingToGui implements InterfaceRequestXml
  {

    public static final String REQUEST_TYPE = "copy-staging-to-gui";

    /**
     * This is a relative path, so it resolves against the process's working directory.
     */
    public static final String GUI_DISTRIBUTION = "products/gui/website/webapps/i3/distribution/";

    @Override
    // ---------------------------------------------------------
    public void doWork(Element request, Element response) throws Throwable
      // ---------------------------------------------------------
      {
        // Runs before any request field is read, so a failing check stops the request before any
        // file work starts.
        DistributionSource.verifyDistributionSourceOk();

        String fileName = XMLUtility.getChildTextMandatory(request, "file-name");

        boolean newFw = XMLUtility.getChildTextAsBooleanWithDefault(request, "new-fw", false);

        DbProxy dbProxy;

	        // When new-fw is true, environment-name is never read. Otherwise that element is
	        // required.
	        if (newFw)
	          {
            dbProxy = RegisteredProductInfrastructure.TYPE_MAIN.getProxy();
	          }
	        else
	          {
            String environment = XMLUtility.getChildTextMandatory(request, "environment-name");
            dbProxy = DbEnvironment.loadSystemEnvironmentByName(environment, true).getProxy();
          }

        String targetPath = GUI_DISTRIBUTION + "staging/" + fileName;
        File stagingDir = new File(GUI_DISTRIBUTION + "staging/").getCanonicalFile();
        File target = new File(targetPath).getCanonicalFile();
        // Both paths are canonical, so ".." segments are resolved before the comparison. "a.zip"
        // passes. "../x.zip" resolves to the distribution folder and is rejected. A name that
        // resolves to the staging folder itself is also rejected.
        if (!target.toPath().startsWith(stagingDir.toPath()) || target.equals(stagingDir))
          {
            throw new InfraException(null, "file name is outside the staging folder: " + fileName);
          }

        File file = DistributionSource.getInstance().getFile(dbProxy, fileName, null, true);
        EnhancedFile enhanced = new EnhancedFile(file.getAbsolutePath());
        // Copies to the plain targetPath, whose canonical form the check above has placed inside
        // the staging folder.
        enhanced.copyToFile(targetPath);
      }

    // ---------------------------------------------------------
    public InputStream getReturnedStream() throws Throwable
      // ---------------------------------------------------------
      {
        return null;
      }
  }
