/*
 * Holds the string and numeric constants used to build and answer registry XML requests, and
 * builds the JDOM error elements that carry a result code back to callers. Success is reported
 * through the same error structure with code "0", so callers read one shape for both outcomes. The
 * element builders are independent static helpers. Their overloads differ in whether a description
 * is included, or whether the element is produced from a PssInternalException's UI message. The
 * registry root path is fixed when the class is first loaded.
 */
package com.sydalia.shared.registry;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

import org.jdom.Element;
import org.jdom.IllegalAddException;

/**
 * This class contains the required parameter constants used in
 * XML request as well as other registry constants
 */
public class ReqParameters
{
    public static final boolean SUCCESS             = true;
    public static final boolean FAIL                = false;
    public static final String REGISTRY_MESSAGE_CODE        ="in-registry";
    //paramters fields
    public static final String VALUE                        = "value";
    public static final String NAME                         = "name";
    public static final String PATH                         = "path";
    public static final String REQUEST                      = "request";
    public static final String RESPONSE                     = "response";
    /**
     * The header constants leave the tag unclosed, for example "<request", so attributes can be
     * written after them before CLOSE_ELEMENT_TAG; the tail constants are complete closing tags
     * such as "</request>".
     */
    public static final String REQUEST_HEADER               = "<"  + REQUEST;
    public static final String REQUEST_TAIL                 = "</" + REQUEST +">";
    public static final String RESPONSE_HEADER              = "<"  + RESPONSE ;
    public static final String RESPONSE_TAIL                = "</" + RESPONSE + ">";

    public static final String ID = "id";
    public static final String REGISTRY_VERSION = "registry-version";
    public static final String VERSION_VALUE = "8.5";

    public static final String PROXY_ID = "proxyId";

    //delete
    public static final String DELETE_REQUEST_HEADER        = "<delete";
    public static final String DELETE_REQUEST_TAIL          = "</delete>";

    //get
    public static final String GET_REQUEST_HEADER           = "<get";
    public static final String GET_REQUEST_TAIL             = "</get>";

    //set
    public static final String SET_REQUEST_HEADER           = "<set";
    public static final String SET_REQUEST_TAIL             = "</set>";

    //request types
    public static final String GET                          = "get";
    public static final String GET_BRANCH_OLD_ENCRYPTION    = "get-branch-old-encryption";
    public static final String SET                          = "set";
    public static final String SET_PASSWORD_OLD_ENCRYPTION  = "set-password-old-encryption";
    public static final String SET_BRANCH                   = "set-branch";
    public static final String SET_PARTIAL_BRANCH           = "set-partial-branch";
    public static final String DELETE                       = "delete";
    public static final String CREATE_DIR                   = "create-dir";

    public static final String CLOSE_ELEMENT_TAG            = ">";
    public static final String OPEN_ELEMENT_TAG             = "<";
    public static final String EQUAL_TAG                    = "=";

    public static final char DELIMITER                      = '/';
    public static final String  FILE_SAPARATOR               = null;
    public static final String XML_FILE_EXTENSION           = ".xml";
    public static final String ZIP_FILE_EXTENSION           = ".zip";
    /**
     * Evaluated once during class initialization by calling getRootPath, so it holds
     * "./products/i3fp/" for the life of the class; the path is relative, so file operations
     * resolve it against the process working directory.
     */
    public static final String REGISTRY_ROOT_PATH           = getRootPath();

    //error response fields
    public static final String ERROR_TAG_NAME               = "error";
    public static final String ERROR_CODE_TAG_NAME          = "code";
    public static final String ERROR_DESCRIPTION            = "description";

    public static final String REQUEST_SUCCEEDED            = "0";

    /**
     * Result codes run from 11151 to 11183, some declared as int and some as String. Only the
     * String ones can be passed directly as the errorCode argument of getErrorElement; int ones
     * must be converted first, for example String.valueOf(11154).
     */
    public static final int INVALID_PARAMETER_VALUE             = 11151;
    public static final int INVALID_PARAMETER_NAME              = 11152;
    public static final String REQUEST_FAIL                     = "11153";
    public static final int  REQUEST_DELETE_FAILED              = 11154;
    public static final int  REQUEST_SET_FAILED                 = 11155;
    public static final String REQUEST_FAIL_ON_INVALID_ELEMENT_NAME = "11156";
    public static final String REQUEST_SET_BRANCH_FAILED        = "11157";
    public static final String REQUEST_SET_BRANCH_FAIL_ON_CREATE_NEW_FILE = "11158";
    public static final String REQUEST_SET_BRANCH_FAIL_ON_INSERT_DATA2FILE = "11159";
    public static final String CREATE_PATH_FAIL                 = "11160";
    public static final String REQUEST_SET_BRANCH_FAIL_ON_INSERT_BRANCH_IN_FILE = "11161";
    public static final int REQUEST_SET_FAIL_CANT_SET_DIRECTORY = 11162;
    public static final int    NOT_ENOUGH_PARMISSIONS_TO_DELETE_DIRECTORY = 11163;
    public static final int REQUEST_GET_PATH_VLAUE_IS_NULL      = 11164;
    public static final int REQUEST_SET_PATH_VLAUE_IS_NULL      = 11165;
    public static final int REQUEST_DELETE_PATH_VLAUE_IS_NULL   = 11166;
    public static final String REQUEST_SET_BRANCH_PATH_VLAUE_IS_NULL    = "11167";
    public static final String INVALID_FILE_SEPARATOR           = "11168";
    public static final String FILE_SAPARATOR_NOT_FOUND         = "11169";
    public static final int    NO_DATA_FOUND                    = 11170;
    public static final String FAIL_TO_CREATE_DIRECTORIES       = "11171";
    public static final String DELETE_FILE_FAILED               = "11172";
    public static final int REQUEST_GET_FILE_FAILED             = 11173;
    public static final int REQUEST_GET_PARAMETER_FAILED        = 11174;
    public static final int REQUEST_GET_DIRECTORY_FAILED        = 11175;
    public static final int PARSE_FILE_FAILED                   = 11176;
    public static final int REQUEST_DELETE_DIRECTORY_FAILED     = 11177;
    public static final String NOT_ENOUGH_PARMISSIONS_TO_CREATE_DIRECTORY = "11178";
    public static final String CREAT_NEW_FILE_FAILED_FILE_ALREADY_EXISTS_IN_REGISTRY = "11179";
    public static final String REQUEST_SET_PARTIAL_BRANCH_FAIL_ON_INSERT_PARTIAL_BRANCH_IN_FILE = "11180";
    public static final String NULL                             = "";
    public static final String INVALID_REQUEST                  = "invalid request name!!";

    public static final int FAILED_ON_FILE_OR_DIRECTORY_DOESNT_EXIST_IN_REGISTRY    = 11181;
    public static final int NO_DATA_EXIST_IN_REGISTRY_DIRECTORY                     = 11182;
    public static final int NO_DATA_EXIST_IN_REGISTRY_FILE                          = 11183;
    public static final boolean IS_ELEMENT                                          = true;
    public static final boolean CAN_CREATE_DIR                                      = false;
    public static final String CAN_DELETE_DIRECTORY                                 = "no";
    public static final String DIRECTORY                                            = "directory";

    public static final int DATA_BLOCK_SIZE                                         = 4096;

    public static final String DEFAULT_REGISTRY_TEMP            = "//RegistryTemporary//";

    public static String getRootPath()
    {
        return "./products/i3fp/";
    }

    /**
     * Produces an error element whose only child is a code element holding "0"; the description
     * overload adds a description child after the code.
     */
    public static Element getSucceededElement()
    {
       return getErrorElement(REQUEST_SUCCEEDED);
    }

    public static Element getSucceededElement(String description)
    {
        return getErrorElement(REQUEST_SUCCEEDED, description);
    }

    public static Element getErrorElement (String errorCode)
    {
        // If JDOM rejects the add with IllegalAddException, the stack trace is printed and the
        // error element is still returned, without its code child.
        Element errorElement = new Element(ERROR_TAG_NAME);
        Element errorCodeElement = new Element(ERROR_CODE_TAG_NAME);
        errorCodeElement.setText(errorCode);
        try
        {
            errorElement.addContent(errorCodeElement);
        }
        catch (IllegalAddException e)
        {
            e.printStackTrace();
        }
        return errorElement;
    }

    public static Element getErrorElement(String errorCode, String errorDescription)
    {
        Element errorElement = new Element(ERROR_TAG_NAME);
        Element errorCodeElement = new Element(ERROR_CODE_TAG_NAME);
        Element errorDescriptionElem = new Element(ERROR_DESCRIPTION);

        // Both children are filled before being attached, and the code precedes the description in
        // document order; if the first add throws, the description is not attached either, since
        // both adds share one try block.
        errorCodeElement.setText(errorCode);
        errorDescriptionElem.setText(errorDescription);
        try
        {
            errorElement.addContent(errorCodeElement);
            errorElement.addContent(errorDescriptionElem);
        }
        catch (IllegalAddException e)
        {
            e.printStackTrace();
        }
        return errorElement;
    }

    public static Element getErrorElement(String errorCode, String errorDescription, Parameters parameters)
    {
        // The code is parsed as a decimal int, so only numeric strings work: "11157" becomes
        // 11157, while a non-numeric code makes Integer.parseInt throw NumberFormatException
        // before any element is built. The parameters are set on the exception before its UI
        // message is rendered.
        PssInternalException exception = new PssInternalException(Integer.parseInt(errorCode), errorDescription);
        exception.setParameters(parameters);
        Element errorElement = exception.getUiMessage().toXml();
        // Whatever root name toXml produced is replaced with "error" so this overload yields the
        // same root tag as the others.
        errorElement.setName(ERROR_TAG_NAME);
        return errorElement;
    }

    public static Element getErrorElement(PssInternalException exception)
    {
        // Builds the element from the exception's UI message, passing "error" as the tag name to
        // toXml rather than renaming the result.
        return exception.getUiMessage().toXml(ERROR_TAG_NAME);
    }


    public static String getSystemSeparator(String userRegistryPaths) throws PssInternalException
    {
        // Returns the platform separator from File.separatorChar, for example "/" on Unix-like
        // systems and "\" on Windows; the userRegistryPaths argument does not affect the result.
        return String.valueOf(File.separatorChar);
    }

    public static String getSystemSeparator()
    {
       // Reads the same separator from the file.separator system property; unlike the other
       // overload it declares no checked exception.
       return System.getProperty("file.separator");
    }
}
