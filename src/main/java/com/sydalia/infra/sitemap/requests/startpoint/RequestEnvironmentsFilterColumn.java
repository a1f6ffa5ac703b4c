/*
 * Builds the list of values for one column filter over the environments of the start-point root.
 * The column comes from the request's column-name child. The environments for the request are
 * copied into a linked list and wrapped in an EnhancedList that reads fields through
 * ObjectWithParametersFieldGetter. The request's filter, sort and paging settings are then
 * applied, and the values are printed for that column in the request's UI language.
 */
package com.sydalia.infra.sitemap.requests.startpoint;

import com.sydalia.infra.parameters.list.ObjectWithParametersFieldGetter;
import com.sydalia.infra.sitemap.core.Environment;
import com.sydalia.infra.sitemap.core.StartPointRoot;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class RequestEnvironmentsFilterColumn implements InterfaceRequestStreaming
{
	public static final String REQUEST_TYPE = "get-environments-filter-list";

	public void writeStreamingResult(Element request, PrintStream out) throws Throwable {

		String fieldName = request.getChildText("column-name");
		// The filter values are always printed as a check list.
		boolean isCheckList = true;
		StartPointRoot spRoot = StartPointRoot.load(request);
		List<Environment> envs = spRoot.getEnvironments(request);
		
		listFilter(out, fieldName, request, isCheckList, envs);
	}
	
	private void listFilter(OutputStream out, String fieldName, Element request, boolean isCheckList, List<Environment> items) throws PssInternalException 
	{
		UiLanguage language = new UiLanguage(request);
		
		// Copying into a new LinkedList gives EnhancedList its own list instead of the one
		// returned by the root.
		LinkedList<Environment> actionItemList = new LinkedList<>();
		actionItemList.addAll(items);
		
		EnhancedList<Environment> enhancedList = new EnhancedList<>(actionItemList, new ObjectWithParametersFieldGetter(null));
		enhancedList.handleFilterSortAndPaging(request, true, false, false);
		enhancedList.printList(out, fieldName, language, isCheckList);
	}

	public InputStream getReturnedStream() throws Throwable {
		return null;
	}
	
}
