package com.sydalia.infra.sitemap.requests.startpoint;

import com.sydalia.infra.sitemap.core.Environment;
import com.sydalia.infra.sitemap.core.Environments;
import com.sydalia.infra.sitemap.core.StartPointRoot;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 *  This class is get back the environment sitemap after sending the environment ID.
 */
public class RequestEnvironmentSiteMap implements InterfaceRequestStreaming {

	// request type
	public static final String REQUEST_TYPE = "get-env-site-map";
	
	@Override
	public void writeStreamingResult(Element request, PrintStream out) throws Throwable {
		
		//validation of given id
		int envId = XMLUtility.getChildTextMandatoryAsInt(request, "env-id");
		
		// The mandatory parse above runs first, so a -99 request still needs a numeric env-id; for
		// -99 nothing at all is written to out.
		if(isGuiEmptyEnvironments(request))
		{
			return; 
		}

		Environments envs = StartPointRoot.load(request).getEnvironments();
		Environment env = envs.getEnvironment(envId, true);
		
		env.print(out);


		
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	/**
	 * Checks if the given request is for empty list.
	 * 
	 * An environment ID of -99 marks a placeholder level rather than a real environment.
	 */
	public static boolean isGuiEmptyEnvironments(Element request)
	{
		// Parses env-id again; a missing or non-numeric value throws NumberFormatException. Only
		// exactly -99 returns true.
		int envId = Integer.parseInt(request.getChildText("env-id"));
		if(envId == -99)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

}
