/*
 * Extracts a list of packages on the current server. actionInitialize collects the text of every
 * file child element in document order, plus the mandatory get-from-cd flag. doWork substitutes
 * the current server's OS type and flavor into each name and asks the utilities to extract it,
 * passing the flag along.
 */
package com.sydalia.infra.update.core.action;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.ArrayList;

import org.jdom.Element;

public class PackagesAction extends AbstractAction
{
    public static final String ACTION = "packages";
    public static final String FILE_ELEMENT = "file";

    public static final String GET_FROM_CD = "get-from-cd";

    private ArrayList<String> packagesName;
    private boolean m_getFromCd;

    public PackagesAction()
    {

    }

    @Override
    public void doWork() throws PssInternalException
    {
        String l_osType = getUtilities().getServerDetailsCurrent().getOsType();
        String l_osFlavor = getUtilities().getServerDetailsCurrent().getOsFlavor();

        for (String l_currentPackageName : packagesName)
        {
            // Substitute the OS-TYPE and OS-FLAVOR with the current OS-Type and flavor
            l_currentPackageName = StringUtil.findAndReplace(l_currentPackageName, "%OS-TYPE%", l_osType);
            // For example, pkg-%OS-TYPE%-%OS-FLAVOR%.tar on a server of type X and flavor Y
            // becomes pkg-X-Y.tar, while a name without placeholders passes through unchanged.
            l_currentPackageName = StringUtil.findAndReplace(l_currentPackageName, "%OS-FLAVOR%", l_osFlavor);

            // Packages are extracted one at a time in list order, and an exception from one ends
            // the loop, so later packages are left unextracted.
            getUtilities().packageExtractOnCurrentServer(l_currentPackageName, m_getFromCd);
        }
    }

    @Override
    protected void actionInitialize() throws PssInternalException
    {
        // A new list on every initialize keeps names from an earlier element out of a
        // reinitialized action.
        packagesName = new ArrayList<String>();

        // Parse all file name in package
        for (Object l_object : getParameters().getChildren(FILE_ELEMENT))
        {
            Element l_file = (Element)l_object;

            String l_packageName = l_file.getText();
            packagesName.add(l_packageName);
        }

        m_getFromCd = XMLUtility.getChildTextMandatoryAsBoolean(getParameters(), GET_FROM_CD);

    }

    @Override
    public String toString()
    {
        return "Packages :" + EnhancedSet.toNiceString(packagesName);
    }
}
