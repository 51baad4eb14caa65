/*
 * Callbacks for ConnectionState changes, received messages with their type, and error text.
 */
package com.belratra.connection;

public interface WebSocketDataHandler {

	void stateChanged(int state);
	void handleData(byte[] data, int messageType);
	void onError(String error);
}
