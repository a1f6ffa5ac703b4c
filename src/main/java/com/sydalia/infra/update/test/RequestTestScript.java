/*
 * Server service that echoes its input: the request input stream is copied into the response
 * output stream. Both of the stream's close-on-end flags, for input and output, are set to false
 * before copying.
 */
package com.sydalia.infra.update.test;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.util.streams.EnhancedInputStream;

public class RequestTestScript implements ServerClassInterface {

	public static final String SERVICE_ID = "in-test-action-item-new-api";

	@Override
	public void serverClassFunction(ServerClassDataInterface myData) throws Exception {
		EnhancedInputStream inputStream = new EnhancedInputStream(myData.getInputStream());
		inputStream.setCloseInputOnEnd(false);
		inputStream.setCloseOutputOnEnd(false);
		inputStream.copyTo(myData.getOutputStream());
	}
}
