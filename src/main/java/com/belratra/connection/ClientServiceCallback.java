/*
 * Receives ClientService events on the thread that registered it, one method per message type.
 */
package com.belratra.connection;

public interface ClientServiceCallback {
	void onLocationChanged(LocationInfo location);
	void onGpsStatusChanged(int satelliteCount);
	void onError(String text);
	void onConnected();
	void onDisconnected();
	void onStatus(String text);
}
