package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.shared.util.ReflectionUtils;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

/**
 * Creates an instance of the requested command based on the name of the commandElement 
 */
public abstract class AbstractCommandFactory {
    /**
     * Creates an instance of the requested command
     * 
     * @param parentCommand
     * @param commandElement
     * @param commandChildIndex Index in parent command child
     * @throws GenericDetectorException
     */
    public static AbstractCommand getCommand(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
        String xmlCommandName = commandElement.getName();
        String commandName = getCommandName(xmlCommandName);
        String genericPackageName = "com.sydalia.autodiscovery.detectors.generic";
        String commandClassName = genericPackageName + "." + commandName;
        AbstractCommand command = null;
        try {
            command = (AbstractCommand) ReflectionUtils.createObject(commandClassName,
                new Class[] {AbstractCommand.class,Element.class, int.class},
                new Object[] {parentCommand,commandElement,new Integer(commandChildIndex)});
        } catch (Exception e) {
            // Any creation failure is rethrown as the unchecked GenericDetectorRuntimeException,
            // not the declared checked exception.
            throw new GenericDetectorRuntimeException(1, "Failed to create command " + commandName + ". Make sure this command is valid",e);
        }
        return command;

    }

    /**
     * Creates an instance of the requested command
     * 
     * @param parentCommand
     * @param commandElement
     * @throws GenericDetectorException
     */
    public static AbstractCommand getCommand(AbstractCommand parentCommand, Element commandElement) throws GenericDetectorException {
        // An index of -1 leaves the "[n]" suffix off the command ID.
        return getCommand(parentCommand, commandElement, -1);

    }

    /**
     * @param xmlCommandName
     * @return The name of the Java class that represent the given command in the XML
     */
    private static String getCommandName(String xmlCommandName) {
        // Only the first character is changed. The rest keeps its case, so "scanfile" maps to
        // Scanfile, not ScanFile.
        String commandNameFirstCharStr = EnhancedString.upper(xmlCommandName.substring(0, 1)); // Normally the command
                                                                                               // name should start
                                                                                               // with a uppercase
        String restOfCommandName = xmlCommandName.substring(1);
        return commandNameFirstCharStr + restOfCommandName;
    }

}
