package com.sydalia.infra.infraRequest;

import org.jdom.Element;

/**
 * Builds the request holder of one service element: the holder class of this package named as the
 * element. A service with no such class throws ClassNotFoundException, on which the caller falls
 * back to the old request handler.
 */
public class RequestFactory {
	public AbsRequestHolder build(Element requestElement, UserRequest user) throws Exception {
		Class<?> holderClass = Class.forName(RequestFactory.class.getPackage().getName() + "." + requestElement.getName());
		if (!AbsRequestHolder.class.isAssignableFrom(holderClass)) {
			throw new ClassNotFoundException("no request holder for service " + requestElement.getName());
		}
		AbsRequestHolder holder = (AbsRequestHolder) holderClass.getDeclaredConstructor().newInstance();
		holder.setRequest(requestElement);
		return holder;
	}
}
