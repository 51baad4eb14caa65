/*
 * Receives parsed text commands, errors and connection state changes from ServerConnection.
 */
package com.belratra.connection;

public interface CommandHandlerCallback {
	void onCommand(String command, String parameters);
	void onError(String text);
	void onStateChanged(int state);
}
