/*
 * Callback a server class implements to process one data object; it may throw any exception.
 */
package com.sydalia.shared.communication;

public interface ServerClassInterface {
	void serverClassFunction(ServerClassDataInterface data) throws Exception;
}
