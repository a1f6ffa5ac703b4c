/*
 * Holds a language code that falls back to "en" whenever it is built with no code or a null one.
 * The code can come from an XML request, a parameter set or a session. fromSession picks the
 * language for a request: a tag in the request wins and is saved in the session; otherwise the
 * session's saved language is used, else DEFAULT. toXml writes the code back under the same tag.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.LinkedList;

import org.jdom.Element;

public class UiLanguage extends Code {
	public static final UiLanguage	DEFAULT					= new UiLanguage();
	public static final UiLanguage	JAPANESE				= new UiLanguage("ja");
	
	public static final String	 	LANGUAGE_TAG			= "language-code";
	private static final String 	DEFAULT_LANGUAGE 		= "en";

	public UiLanguage() {
		super(DEFAULT_LANGUAGE);
		init();
	}

	public UiLanguage(String code) {
		super(code);
		init();		
	}

	/**
	 * A null request gives "en". When the tag is not mandatory, a missing tag yields null, which
	 * init then replaces with "en".
	 */
	public UiLanguage(Element request, boolean mandatory) throws PssInternalException {
		super(request == null ? DEFAULT_LANGUAGE :
			  (mandatory ? XMLUtility.getChildTextMandatory(request,LANGUAGE_TAG) :
				           request.getChildText(LANGUAGE_TAG)));
		init();
	}

	public UiLanguage(Element request) throws PssInternalException {
		this(request,false);
	}
	
	public UiLanguage(Parameters parameters) throws PssInternalException {
		// A null parameter value also ends up as "en" through init.
		super(parameters == null ? DEFAULT_LANGUAGE : parameters.getParameterValue(LANGUAGE_TAG,false));		
		init();
	}
	
	/**
	 * Every constructor runs this after setting the code, so getCode is non-null right after
	 * construction.
	 */
	private void init() {
		if (getCode() == null) {
			setCode(DEFAULT_LANGUAGE);
		}
	}
	
	/**
	 * A new list is built on each call, in the order en, ja.
	 */
	public static LinkedList<UiLanguage> getLanguages() throws PssInternalException {
		LinkedList<UiLanguage> languages = new LinkedList<UiLanguage>();
		
		languages.add(DEFAULT);
		languages.add(JAPANESE);
		
		return languages;
	}

	public static UiLanguage fromSession(GuiApi guiApi, Element request) throws PssInternalException {
		return fromSession(guiApi.getSession(), request);
	}

	public static UiLanguage fromSession(Session session, Element request) throws PssInternalException {
		UiLanguage language = null;
		
		// do we have the tag in the imcoming request?
		if ((request != null) && (request.getChildText(LANGUAGE_TAG) != null)) {
			// yes -- setup a new language and store it in the session.
			language = new UiLanguage(request);
			// The language is saved keyed by its class, so later requests without a tag reuse it.
			session.setSessionObjectByClass(language);
		}
		
		if (language == null) {
			// no language in the given request. Try to use the one stored in the
			// session object.
			language = (UiLanguage)session.getSessionObject(UiLanguage.class,false);
		}
		
		// Neither the request nor the session supplied a language.
		if (language == null) {
			language = DEFAULT;
		}
		return language;
	}
	
	/***************************************************************************
	 * convert to xml so it can be added to a request or response
	 * 
	 * @return
	 **************************************************************************/
	public Element toXml() {
		Element e = new Element(LANGUAGE_TAG);
		
		e.setText(getCode());
		
		return e;
	}
}
