/*
 * Adapts a WebSocket process to a text command protocol. Each message is a command name,
 * optionally followed by ';' and a JSON object. Incoming text frames are split on the first
 * semicolon and passed to the callback, and errors and state changes are forwarded there as well.
 * run must come first because it sets the callback that every handler method uses.
 */
package com.belratra.connection;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnection extends WebSocketProcess {

	private CommandHandlerCallback _callback;
	
	@Override
	public void handleData(byte[] data, int type) {
	    // Frames other than text frames are ignored.
	    if (type == WebSocketMessageType.TEXT) {
	    	String text = new String(data);
	    	int pos = text.indexOf(';');
	    	String methodName;
	    	String parameters;
	    	// With no semicolon, or one at position 0, the whole text becomes the method name with
	    	// no parameters. Example: "ClientCount;{\"count\":3}" gives "clientcount" and
	    	// "{\"count\":3}".
	    	if (pos <= 0) {
	    		methodName = text.trim().toLowerCase();
	    		parameters = null;
	    	} else {
	    		methodName = text.substring(0, pos).trim().toLowerCase();
	    		parameters = text.substring(pos + 1);
	    	}
	    	Log.w("console", String.format("Handling command '%s', data '%s'", methodName, parameters == null ? "(null)" : parameters));
	    	_callback.onCommand(methodName, parameters);
	    }
	}

	@Override
	public void stateChanged(int state) {
    	Log.w("console", String.format("ServerConnection.stateChanged(%d)", state));
		_callback.onStateChanged(state);
	}

	@Override
	public void onError(String error) {
    	Log.w("console", String.format("ServerConnection.onError('%s')", error));
		_callback.onError(error);
	}
	
	public void run(String address, CommandHandlerCallback callback) {
		_callback = callback;
		super.run(address);
	}
	
	public void sendTextCommand(String command, JSONObject parameters) throws JSONException {
		String textToSend = command;
		if (parameters != null) {
			textToSend += ";" + parameters.toString();
		}
    	Log.w("console", String.format("Sending command '%s', params '%s'",
    			command, parameters == null ? "(null)" : parameters.toString()));
		// Always sent as a single text frame.
		addDataFrame(textToSend.getBytes(), WebSocketMessageType.TEXT);
	}
}
