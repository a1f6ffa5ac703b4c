package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFile;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFileSize;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFilesSizes;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFilesTransfers;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionUrlFilesSizes;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionUrlFilesTransfers;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionsFiles;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.NullOutputStream;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.xml.XMLAnswerException;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;

/**
 * A requestor that sends progress request. The requestor will keep recalling to
 * the server for the same request, until the process is aborted or completed.
 * 
 * 
 */
public class ProgressRequestor
{
	/**
	 * Session id name in response
	 */
	private static final String SESSION_ID = "session-id";

	/**
	 * True for printing all request / responses
	 */
	private boolean m_fullDebug;

	/**
	 * The session object sent to the server
	 */
	private String m_session = null;

	/**
	 * The user id to use for login
	 */
	private String m_userId = null;

	/**
	 * The message code to send the request.
	 */
	private String m_messageCode;

	/**
	 * The resposnse code that was last occured
	 */
	private int m_responseErrorCode;

	/**
	 * Map of errors to button type.
	 */
	private HashMap<Integer, ButtonType> m_autoButtons = new HashMap<Integer, ButtonType>();

	/**
	 * The alias to store the connection by, so it can be cleared
	 */
	private String m_alias = null;

	/**
	 * The output that all prints go to.
	 */
	private PrintStream m_out = System.out;

	/**
	 * File source location to copy from, when the user is asked.
	 */
	private String m_filesSource = "P:\\v10\\i3\\testenv\\I3\\distribution\\";

	/**
	 * Last error that was handled by auto button.
	 */
	private Exception m_autoErrorHandled = null;

	/**
	 * Create a new progress requestor object
	 * 
	 * @param messageCode
	 *            The message to send the requests
	 */
	public ProgressRequestor(String messageCode)
	{
		setMessageCode(messageCode);
	}

	/**
	 * Set a new message code for this progress requestor.
	 * 
	 * @param messageCode
	 *            The message code for the request.
	 */
	public void setMessageCode(String messageCode)
	{
		m_messageCode = messageCode;
	}

	/**
	 * Set the user id to use for the nest in requests recalls.
	 * 
	 * @param userId
	 *            The user for the request
	 */
	public void setUserId(String userId)
	{
		m_userId = userId;
	}

	/**
	 * Set the output to print the requests to.
	 * 
	 * @param out
	 *            The new output device.
	 */
	public void setOutput(PrintStream out)
	{
		m_out = out;
	}

	/**
	 * Set the alias to use for server calls
	 * 
	 * @param alias
	 *            The alias to use
	 */
	public void setAlias(String alias)
	{
		m_alias = alias;
	}

	/**
	 * Set the files source
	 * 
	 * @param source
	 *            The path where all files are, to be used when sending files to
	 *            the server, simulateing user action.
	 */
	public void setFilesSource(String source)
	{
		m_filesSource = source;
	}

	/**
	 * Send requests to the server. build an empty "request" xml A requests
	 * element will be sent to the server
	 * 
	 * @param requestType
	 *            The type of the xml request
	 * @return The response xml that was gotten from the server
	 * @throws Exception
	 *             Error sending and receiving data
	 */
	public Element sendRequest(String requestType) throws Exception
	{
		return sendRequest(requestType, null);
	}

	/**
	 * Send requests to the server. uses the clone of the given data.
	 * A requests element will be sent to the server
	 * 
	 * @param requestType
	 *            The type of the xml request
	 * @param data
	 *            The data to send as child of the requests object. This value
	 *            can be null, for empty request.
	 * @return The response xml that was gotten from the server
	 * @throws PssInternalException
	 *             Error sending and receiving data
	 */
	public Element sendRequest(String requestType, Element data) throws PssInternalException
	{
		return sendRequest(requestType, data, null, true);
	}

	/**
	 * Send requests to the server. uses the clone of the given data.
	 * 
	 * @param requestType
	 *            The type of the xml request
	 * @param data
	 *            The data to send as child of the requests object. This value
	 *            can be null, for empty request.
	 * @param requestId
	 *            The id to assign to the request, or null for not.
	 * @param wrapWithRequests
	 *            True to wrap the request with a requests element.
	 * @return The response xml that was gotten from the server
	 * @throws PssInternalException
	 *             Error sending and receiving data
	 */
	public Element sendRequest(String requestType, Element data, String requestId, boolean wrapWithRequests) throws PssInternalException
	{
		Element request = new Element("request");

		if (data != null)
		{
			// The caller's element is never changed. The clone is renamed and detached before the
			// login, id and type are added.
			request = (Element) data.clone();
			request.setName("request");
			request.detach();
		}

		if (m_userId != null)
		{
			request.addContent(new Element("login-user-id").setText(m_userId));
		}

		if (requestId != null)
		{
			request.setAttribute("id", requestId);
		}

		request.setAttribute("type", requestType);

		Element requests = new Element("requests");

		if (wrapWithRequests)
		{
			requests.addContent(request);
		} else
		{
			// Without wrapping, the request itself is the root. sendSingleRequest adds the session
			// id to a "request" child of the root, so an unwrapped request needs such a child
			// whenever a session is set.
			requests = request;
		}

		return sendRequest(requests);
	}

	/**
	 * Send the request for starting a new server session, by sending an empty
	 * request with request
	 * 
	 * @throws Exception
	 *             Error sending request
	 */
	public void sendStartSessionRequest() throws Exception
	{
		sendRequest("__session_start");
	}

	/**
	 * Send a request to the server. This request is the main request, and all
	 * recalls, until completion or error are done inside this block.
	 * 
	 * @param request
	 *            The xml request to send.
	 * @return The response that was gotten from the server.
	 * @throws PssInternalException
	 *             Communication error
	 */
	public Element sendRequest(Element request) throws PssInternalException
	{
		// Only this first call prints. Polling calls print only in full-debug mode.
		Element result = sendSingleRequest(request, true);

		result = sendProgressLoop(result);

		if (result == null)
		{
			return null;
		}

		Element response = result.getChild("response");
		if (response != null)
		{
			// The last progress element is dropped so callers get only the final data.
			response.removeChild("progress");
		}

		println("\n" + new EnhancedTime().getTimeForTextMessage() + " response:\n" + new XmlPrinter(result).toString() + "\n");

		return result;
	}

	/**
	 * Print one line of data
	 * 
	 * @param line
	 *            The text to print.
	 */
	private void println(String line)
	{
		print(line + "\n");
	}

	/**
	 * Print a text into the output.
	 * 
	 * @param data
	 *            The text to print.
	 */
	private void print(String data)
	{
		// A null output turns off all printing, including the progress dots.
		if (m_out == null)
		{
			// no printing is required
			return;
		}

		m_out.print(data);
	}

	/**
	 * Get the last response error code that was gotten after sending a requet.
	 * 
	 * @return The integer that represents the last error.
	 */
	public int getLastResponseErrorCode()
	{
		return m_responseErrorCode;
	}

	/**
	 * Get the session that is hidden inside the correct response element
	 * 
	 * @param response
	 *            The response xml to try and get the session id
	 */
	private void getSession(Element response)
	{
		if (response == null)
		{
			return;
		}

		response = response.getChild("response");
		if (response == null)
		{
			return;
		}

		// The id is replaced only when the response carries one. Otherwise the previous session id
		// keeps being sent.
		String session = response.getChildText(SESSION_ID);
		if (session != null)
		{
			m_session = session;
		}
	}

	/**
	 * This method will send the given request to the server, and get the
	 * response without checking progress.
	 * 
	 * @param request
	 *            The request xml to send
	 * @param print
	 *            True for printing the request.
	 * @return The response that was gotten from the server 
	 * @throws PssInternalException
	 *             Communication error
	 */
	private Element sendSingleRequest(Element request, boolean print) throws PssInternalException
	{
		XmlPrinter printer = new XmlPrinter(request);
		if (m_session != null)
		{
			// Any earlier session-id is removed so the request carries exactly one. The root must
			// have a "request" child.
			Element realRequest = request.getChild("request");

			realRequest.removeChildren(SESSION_ID);
			realRequest.addContent(new Element(SESSION_ID).setText(m_session));
		}

		if ((print) || (m_fullDebug))
		{
			println("\n\n" + new EnhancedTime().getTimeForTextMessage() + " send request " + m_messageCode + " data:\n" + printer.toString());
		}

		ClientRequestor requestor;
		if (m_alias == null)
		{
			requestor = new ClientRequestor(m_messageCode);
		} else
		{
			requestor = new ClientRequestor(m_messageCode, m_alias);
		}

		// Detached so it can become the root of a new Document, which jdom refuses for an element
		// that still has a parent.
		request.detach();
		Document currentDoc = new Document(request);
		ClientData data = new ClientData(currentDoc);

		data = requestor.sendAndReceive(data);

		Document result = data.getReturnedXml();
		InputStream retStream = data.getReturnedInputStream();

		// A returned stream is parsed as the response when no xml came back. Otherwise it is read
		// to the end and discarded.
		if (retStream != null)
		{
			if (result == null)
			{
				result = new XmlBuilder(retStream).getDocument();
			} else
			{
				// no need for returned stream
				EnhancedInputStream ein = new EnhancedInputStream(retStream);
				ein.copyTo(new NullOutputStream());
			}
		}

		if (result == null)
		{
			// Null means the server returned neither xml nor a stream. continueProgress treats
			// null as finished.
			return null;
		}

		Element root = result.getRootElement();

		if (m_fullDebug)
		{
			println("\n" + new EnhancedTime().getTimeForTextMessage() + " response:\n" + new XmlPrinter(result).toString() + "\n");
		}

		try
		{
			// An error mapped to an auto button is replaced by the server's answer to that button
			// press.
			root = checkError(root);
		} catch (PssInternalException e)
		{
			if (m_out != null)
			{
				// The failing response is printed before rethrowing, so its xml stays visible.
				new XmlPrinter(root).print(m_out);
			}

			throw e;
		}

		// The session id is read before user actions are handled, so requests sent for a user
		// action already carry the new id.
		getSession(root);

		// A user action may trigger further requests, whose response then replaces this one.
		root = checkUserAction(root);

		return root;
	}

	/**
	 * Send a recall request
	 * 
	 * @param last
	 *            The last response that was gotten from the server
	 * @return The response that was gotten from the server
	 * @throws PssInternalException
	 */
	private Element sendProgressLoop(Element last) throws PssInternalException
	{
		boolean printed = false;
		Element result = last;

		// Polls with no delay until the response is missing, aborted, or its progress is done.
		while (continueProgress(result))
		{
			if (!printed)
			{
				printed = true;
				print("Progress");
			}
			print(".");

			// A fresh "__progress" request is built for each poll. sendSingleRequest adds the
			// session id.
			String progress = "<requests name=\"sendloop\"><request id=\"1\" type=\"__progress\"></request></requests>";
			Element root = XmlBuilder.loadString(progress).getRoot();

			result = sendSingleRequest(root, false);
		}

		if (printed)
		{
			println("Done");
		}

		return result;
	}

	/**
	 * Return true if data shouldbe fetched while the process is running
	 * 
	 * @param responses
	 *            The last response
	 * @return True if the process should continue progressing
	 * @throws PssInternalException
	 *             Error interpreting xml
	 */
	private boolean continueProgress(Element responses) throws PssInternalException
	{
		if (responses == null)
		{
			return false;
		}

		Element response = responses.getChild("response");
		if (response == null)
		{
			return false;
		}

		if (abortResponse(response))
		{
			return false;
		}

		if (progressDone(response))
		{
			return false;
		}

		return true;
	}

	/**
	 * Return true if the response should be aborted.
	 * 
	 * @param e
	 *            The element to check
	 * @return True if the response indicates that message was aborted
	 * @throws PssInternalException
	 *             Unexpected error
	 */
	private boolean abortResponse(Element e) throws PssInternalException
	{
		// Only the presence of the "__abort" attribute counts, whatever its value.
		if (e.getAttributeValue("__abort") != null)
		{
			return true;
		}

		return false;
	}

	/**
	 * Check the response for an error and return the element without the error
	 * 
	 * @param element
	 *            The element to check for errors.
	 * @return The new element, in case that is is changed. If there is an error
	 *         this method will throw an exception.
	 * @throws PssInternalException
	 *             Error fetching the xml.
	 */
	private Element checkError(Element element) throws PssInternalException
	{
		try
		{
			XmlAnswer.checkNoErrorAllLevels(element);
			// Reset on success, so getLastResponseErrorCode reflects only the last response.
			m_responseErrorCode = 0;
			return element;
		} catch (XMLAnswerException e)
		{
			// keep the error code of the response
			m_responseErrorCode = e.getErrorNumber();

			return handleAutoButton(e);
		}
	}

	/**
	 * Handle on handle with a given button.
	 * 
	 * @param e
	 *            The exception stack that - gave error to the xml. If no error
	 *            handling is done, the same stack is reported as error.
	 * @return Upon successful button operation the respond that was returrned
	 *         for it.
	 * @throws PssInternalException
	 *             Error handling the button
	 */
	private Element handleAutoButton(PssInternalException e) throws PssInternalException
	{
		// Uses the code stored by checkError just before this call.
		Integer error = new Integer(m_responseErrorCode);

		ButtonType button = m_autoButtons.get(error);
		if (button == null)
		{
			// user does not want auto button
			throw e;
		}

		// user wants an auto button
		m_autoErrorHandled = e;
		// Kept so ensureAutoErrorAndClear can check which error was answered by a button.
		println("Got exception, and pressing " + button + "\n" + error + ":" + ExceptionHandler.getMessageStack(e, true));

		String press = "<requests name='autobutton'>" + "<request id='1' type='__user_action'>" + "<button>" + button + "</button>"
				+ "</request>" + "</requests>";
		Element root = XmlBuilder.loadString(press).getRoot();

		// print part, in case something is wrong, it wont pop up in the stack.
		return sendSingleRequest(root, true);
	}

	/**
	 * Ensure that an error was handled by auto button.
	 * 
	 * @param errorNumber
	 *            The code of the error to move.
	 * @throws Exception
	 *             Error if the error was not moved, or moved wrong.
	 */
	public void ensureAutoErrorAndClear(int errorNumber) throws Exception
	{
		if (m_autoErrorHandled == null)
		{
			throw new Exception("error " + errorNumber + " should had occur, but no error occured");
		}

		int handledCode = PssInternalException.getError(m_autoErrorHandled).getCode();
		if (handledCode != errorNumber)
		{
			throw new Exception("error " + errorNumber + " should had occur, but error " + handledCode + " occured");
		}

		// Cleared after a match, so the next check needs a new auto-handled error.
		m_autoErrorHandled = null;
	}

	/**
	 * Check if the response should contain a user action, and if so handle the
	 * user notification.
	 * 
	 * @param element
	 *            The xml to check
	 * @return The element that should be used instead, or the same element if
	 *         nothing happened.
	 * @throws PssInternalException
	 *             Error doing user action.
	 */
	private Element checkUserAction(Element element) throws PssInternalException
	{
		Element response = element.getChild("response");
		if (response == null)
		{
			return element;
		}

		Element userAction = response.getChild("user-action");
		if (userAction == null)
		{
			return element;
		}

		// Size requests are checked before transfer requests, and both before restart. Any other
		// user action throws.
		Element filesSizes = userAction.getChild(new ActionFilesSizes().getActionName());
		Element urlfilesSizes = userAction.getChild(new ActionUrlFilesSizes().getActionName());
		if ((filesSizes != null) || (urlfilesSizes != null))
		{
			return handleFilesSizes(userAction);
		}

		Element filesTransfer = userAction.getChild(new ActionFilesTransfers().getActionName());
		Element urlFilesTransfer = userAction.getChild(new ActionUrlFilesTransfers().getActionName());
		if ((filesTransfer != null) || (urlFilesTransfer != null))
		{
			return handleFilesTransfers(userAction);
		}

		Element restart = userAction.getChild("restart");
		if (restart != null)
		{
			// The timeout child must hold a decimal long, or a NumberFormatException is thrown.
			return handleRestart(Long.parseLong(restart.getChildText("timeout")));
		}

		throw new InfraException(null, "user action signaled");
	}

	/**
	 * Get callback to handle a loop restart. Keeps sending restart requests
	 * until the restarted server answers.
	 * 
	 * @param timeout
	 *            Timeout read from the restart action
	 * @return The last element
	 * @throws PssInternalException
	 *             Error building the restart request, or no answer from the
	 *             restarted server within the timeout.
	 */
	private Element handleRestart(long timeout) throws PssInternalException
	{
		String xml = "<requests name='restart'>" + "<request id='1' type='__user_action'>" + "<restart/>" + "</request>" + "</requests>";
		Element root = XmlBuilder.loadString(xml).getRoot();

		// Send errors are printed and the restart request is sent again. The first answer after
		// a failed send comes from the restarted server and is returned. Each send, successful
		// or not, is followed by a 1000 ms sleep.
		long start = System.currentTimeMillis();
		boolean failed = false;
		while (true)
		{
			println("restart request");
			try
			{
				Element result = sendSingleRequest(root, true);
				if (failed)
				{
					return result;
				}
			} catch (Exception e)
			{
				println("ignoring error " + e.getMessage());
				failed = true;
			}
			if (System.currentTimeMillis() - start > timeout)
			{
				throw new InfraException(null, "no answer after restart within " + timeout + " ms");
			}
			EnhancedTime.sleep(1000);
		}
	}

	/**
	 * Send files sizes to the server
	 * 
	 * @param userAction
	 *            The user action xml
	 * @return The last element
	 * @throws PssInternalException
	 *             Error sending.
	 */
	private Element handleFilesSizes(Element userAction) throws PssInternalException
	{
		XmlPrinter printer = new XmlPrinter(userAction);
		printer.setFormat(Format.getCompactFormat());

		println("Got request for files sizes\n" + printer.toString());

		ActionsFiles sizes = null;
		if (userAction.getChild(new ActionFilesSizes().getActionName()) != null)
		{
			sizes = new ActionFilesSizes(userAction);
		} else
		{
			sizes = new ActionUrlFilesSizes(userAction);
		}

		for (ActionFile file : sizes.getFiles().values())
		{
			ActionFileSize size = (ActionFileSize) file;
			// Every file is reported with the same size, 5120 * 1024 = 5,242,880, whatever the
			// real file holds.
			size.setSize(5120 * 1024);
		}

		String sizesXml = new XmlPrinter(sizes.toXml()).toString();

		String sendXml = "<requests name='filesize'>" + "<request id='1' type='__user_action'>" + sizesXml + "</request>" + "</requests>";

		Element root = XmlBuilder.loadString(sendXml).getRoot();

		return sendSingleRequest(root, true);
	}

	/**
	 * Send files that need to be transfered to the server. The files are copied
	 * from a certain location.
	 * 
	 * @param userAction
	 *            The user action
	 * @return The last response that was gotten from the server
	 * @throws PssInternalException
	 *             Error sending files
	 */
	private Element handleFilesTransfers(Element userAction) throws PssInternalException
	{
		XmlPrinter printer = new XmlPrinter(userAction);
		printer.setFormat(Format.getCompactFormat());

		println("Got request for files transfers\n" + printer.toString());

		ActionsFiles transfers = null;
		if (userAction.getChild(new ActionFilesTransfers().getActionName()) != null)
		{
			transfers = new ActionFilesTransfers(userAction);
		} else
		{
			transfers = new ActionUrlFilesTransfers(userAction);
		}

		String transfersXml = new XmlPrinter(transfers.toXml()).toString();

		String sendXml = "<requests name='filetransfer'>" + "<request id='1' type='__user_action'>" + transfersXml + "</request>"
				+ "</requests>";

		Element root = XmlBuilder.loadString(sendXml).getRoot();

		// Files are copied before the reply is sent, so a copy failure throws and no reply goes
		// out.
		for (ActionFile actionFile : transfers.getFiles().values())
		{
			simulateFileTransfer(actionFile);
		}

		return sendSingleRequest(root, true);
	}

	/**
	 * Simulate the transfers from the source to the distribution folder. This
	 * is done by copying each file stream by itself.
	 * 
	 * @param actionFile
	 *            The file transfer information.
	 * @throws PssInternalException
	 *             Error copying the file from source.
	 */
	private void simulateFileTransfer(ActionFile actionFile) throws PssInternalException
	{
		String from = actionFile.getFileName();
		if (actionFile.getFolderInSource() != null)
		{
			// The source folder is kept only on the read side. For example, folder "a" and file
			// "x.jar" copy m_filesSource + "/a/x.jar" to "distribution/x.jar", relative to the
			// working directory.
			from = actionFile.getFolderInSource() + "/" + from;
		}

		new EnhancedFile(m_filesSource + "/" + from).copyToFile("distribution/" + actionFile.getFileName());
	}

	/**
	 * Return true if the progress children has a completed state.
	 * 
	 * @param e
	 *            The element to check
	 * @return True if progress is done - that the count of steps in progress, complets the count of total subprogresses.
	 */
	private boolean progressDone(Element e)
	{
		Element p = e.getChild("progress");
		if (p == null)
		{
			// No progress element means there is nothing to wait for.
			return true;
		}

		Element s = p.getChild("step");
		String c = s.getChildText("current");
		String o = s.getChildText("out-of");
		// Compared as text, so "3" and "3" is done but "03" and "3" is not. A progress element
		// needs a step with a current value here.
		if (c.equals(o))
		{
			// finished progress
			return true;
		}

		return false;
	}

	/**
	 * Set the button to use for an error code
	 * 
	 * @param errorNumber
	 *            The error number to auto press the button for
	 * @param button
	 *            The type of button to press, or null for not pressing a
	 *            button.
	 */
	public void setButtonForError(int errorNumber, ButtonType button)
	{
		if (button == null)
		{
			// Removing the mapping makes that error throw again instead of being answered.
			m_autoButtons.remove(new Integer(errorNumber));
		} else
		{
			m_autoButtons.put(new Integer(errorNumber), button);
		}
	}

	/**
	 * Set the full debug mode.
	 * 
	 * @param full
	 *            True to print all request / responses
	 */
	public void setFullDebug(boolean full)
	{
		m_fullDebug = full;
	}

	/**
	 * Set the session id to send in this session
	 * 
	 * @param id
	 *            The session id to send do the server.
	 */
	public void setSession(String id)
	{
		m_session = id;
	}
}
