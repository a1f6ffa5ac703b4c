/*
 * Derives a "fileName" parameter for a command that runs under a probe command, from the parent's
 * "name" and "folder" template params. The base constructor sets the parent before calling init,
 * and the parent reads its own attributes before it builds its children, so those templates
 * already exist when initMetaData runs here. The subclass supplies updateProbeParams.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.shared.util.StringUtils;

import org.jdom.Element;

/**
 * Takes care of the parsing and creating the file name to be used.
 */
public abstract class AbstractScanFileChild extends AbstractCommand implements ProbeCommandChild {
    public static final String ABSOLUTE_FILE_NAME = "fileName";

    /**
     * @param parentCommand
     * @param commandElement
     * @param commandChildIndex
     * @throws GenericDetectorException
     */
    public AbstractScanFileChild(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
        super(parentCommand, commandElement, commandChildIndex);

    }

    protected void initMetaData(Element commandElement) {
        super.initMetaData(commandElement);
        String absoluteFileNameTemplate = getAbsoluteFileNameTemplate();
        if (absoluteFileNameTemplate != null) {
            // Registered as a collection, so binding drops entries still holding "${" and fails
            // only when none are left.
            addParamMetaData(ABSOLUTE_FILE_NAME, absoluteFileNameTemplate, true);
        }
    }

    public abstract void updateProbeParams(ProbeParams probeParams);

    /**
     * @return the absoluteFileName
     */
    public String getAbsoluteFileName() {
        // Holds the bound value only after preRun has filled the params.
        return getParam(ABSOLUTE_FILE_NAME);
    }

    private String getAbsoluteFileNameTemplate() {
        String fileNameTemplate = m_parentCommand.getTemplateParam("name");
        String folderTemplate = m_parentCommand.getTemplateParam("folder");
        // With no folder, the name template is returned unchanged, so it may be null and no
        // fileName param is added.
        if (folderTemplate != null) {
            String fileNamesTemplate[] = StringUtils.stringToArray(fileNameTemplate, ",");
            String absoluteFileNamesTemplate[] = new String[fileNamesTemplate.length];
            for (int i = 0; i < fileNamesTemplate.length; i++) {
                // Folder "/etc" with name "a.conf,b.conf" gives "/etc/a.conf,/etc/b.conf". A
                // folder of "/etc/" gives the same result, with no doubled slash.
                if (folderTemplate.endsWith("/")) {
                    absoluteFileNamesTemplate[i] = folderTemplate + fileNamesTemplate[i];
                } else {
                    absoluteFileNamesTemplate[i] = folderTemplate + "/" + fileNamesTemplate[i];
                }
            }
            fileNameTemplate = StringUtils.getConcatenatedString(absoluteFileNamesTemplate, ",");
            return fileNameTemplate;
        } else {
            return fileNameTemplate;
        }
    }

}
