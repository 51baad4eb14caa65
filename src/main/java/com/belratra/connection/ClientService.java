/*
 * Runs an Android service that tracks GPS and network location, keeps a server connection open on
 * a background thread, and passes events to registered UI callbacks as Bundle messages. Activities
 * register through addHandler, which starts the service when the first handler arrives;
 * removeHandler asks for a stop 5 seconds after the last handler leaves, unless handlers change in
 * the meantime. connect sends a connect intent, and onStartCommand reads the address and has
 * onConnect start a thread for connectThread, which repeats singleConnectCycle while reconnecting
 * is allowed. Location fixes go to the server as Location commands and to every handler. The
 * sessionid and clientcount commands update the session state and the notification.
 */
package com.belratra.connection;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belratra.myloc.ActiveActivity;
import com.belratra.myloc.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientService extends Service implements GpsStatus.Listener, CommandHandlerCallback {
	
	/**
	 * Fallback address that onStartCommand uses when the preference holds no value.
	 */
	private static final String CONNECTION_ADDRESS = "https://tracker.example/s";
	// The app's default SharedPreferences may hold another address under this name.
	private static final String CONNECTION_ADDRESS_SETTING = "connection_address";
	
    /**
     * Intent actions read by onStartCommand: start only keeps the service alive, connect opens a
     * connection, and stop ends the service only while no connection is open.
     */
    private static final String SERVICE_ACTION_START = "start";
    private static final String SERVICE_ACTION_STOP = "stop";
    private static final String SERVICE_ACTION_CONNECT = "connect";

    /**
     * Bundle keys and type values for handler messages; the type value decides which
     * ClientServiceCallback method handleMessage calls.
     */
    private static final String MESSAGE_TYPE = "type";
    private static final String MESSAGE_TYPE_LOCATION_CHANGED = "onLocationChanged";
    private static final String MESSAGE_TYPE_GPS_STATUS_CHANGED = "onGpsStatusChanged";
    private static final String MESSAGE_TYPE_ERROR = "onError";
    private static final String MESSAGE_TYPE_CONNECTED = "onConnected";
    private static final String MESSAGE_TYPE_DISCONNECTED = "onDisconnected";
    private static final String MESSAGE_TYPE_STATUS_CHANGED = "onStatusChanged";
    
    /**
     * These names serve both as Bundle keys for handlers and as JSON field names in the Location
     * and InitializeMobile commands.
     */
    private static final String MESSAGE_PARAMETER_LONGITUDE = "longitude";
    private static final String MESSAGE_PARAMETER_LATITUDE = "latitude";
    private static final String MESSAGE_PARAMETER_SPEED = "speed";
    private static final String MESSAGE_PARAMETER_ACCURACY = "accuracy";
    private static final String MESSAGE_PARAMETER_SATELLITE_COUNT = "satelliteCount";
    private static final String MESSAGE_PARAMETER_TEXT = "text";
    
    /**
     * Sent to the server by disconnect just before the connection is stopped.
     */
    private static final String CONNECTION_COMMAND_NOTIFY_DISCONNECT = "NotifyDisconnect";

    // Android shows no notification, and keeps no service in the foreground, for id 0
    private static final int NOTIFICATION_ID = 1;
    
    /**
     * Set by the sessionid command and cleared only when connectThread ends. It stays set across
     * reconnects, so onStateChanged sends it again, and isConnected and buildNotification read it.
     */
    private static String _sessionId;
    private String _sessionUrl;
    private static String _sessionKey;
    
    /**
     * One ClientCallbackHandler per registration; every add, remove and traversal happens inside
     * synchronized(_handlers).
     */
    private static final ArrayList<ClientCallbackHandler> _handlers = new ArrayList<ClientCallbackHandler>();
    /**
     * Time of the latest handler add or remove; the delayed stop in removeHandler compares it with
     * a snapshot to find out whether handlers changed during the delay.
     */
    private static long _lastHandlerActivity = 0;

    /**
     * Single-thread scheduler that runs the delayed stop request from removeHandler.
     */
    private static final ScheduledExecutorService _scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while the service is
     * not running.
     */
    private static ClientService _instance = null;
    
    private LocationManager _locationManager;
    private LocationInfo _location;
    /**
     * _status keeps the last text given to sendStatus for getStatus; _error keeps the last text
     * from onError until connectThread reports or drops it.
     */
    private String _status = null;
    private String _error = null;
    
    /**
     * True while connectThread should keep reconnecting; disconnect clears it so the loop ends
     * once the current connection stops.
     */
    private boolean _reconnect;
    
    /**
     * Non-null only during singleConnectCycle; other threads copy it to a local before use because
     * it can become null at any moment.
     */
    private ServerConnection _connection = null;
    private int _connectedUserCount = 0;
    
    /**
     * _lastAccurateLocation times the latest GPS fix, which holds back network fixes for 3
     * seconds. _lastConnectedTime is refreshed on connect, on every command and on each CONNECTED
     * state, and it sets the 5-minute reconnect window.
     */
    private long _lastAccurateLocation = 0;
    private long _lastConnectedTime = 0;
    
    private boolean _isAccurateLocation = false;
    private LocationListener _accurateLocationListener = null;
    private LocationListener _inaccurateLocationListener = null;

    /**
     * Together with _sessionId and _connectedUserCount, these pick the notification's title, text
     * and icon.
     */
    private boolean _reconnecting = false;
    private boolean _connected = false;
    
    /*** Service methods ***/
    
    public static ClientService getInstance() {
    	return _instance;
    }

    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        
        Log.w("console", "ClientService.onCreate()");
        _instance = this;
        
        // Seeds _location from the last known fix, trying GPS before network, so a position exists
        // before the first live update.
        _locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Location location = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
        	_isAccurateLocation = false;
        	location = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } else {
        	_isAccurateLocation = true;
        }
        
        if (location != null) {
        	onLocationChanged(location, _isAccurateLocation);
        }

        // The two listeners differ only in the accuracy flag they pass, which is how
        // onLocationChanged tells GPS fixes from network fixes.
        _accurateLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                ClientService.this.onLocationChanged(location, true);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        _inaccurateLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                ClientService.this.onLocationChanged(location, false);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        
        // Updates come at most every 400 ms and after at least 1 m of movement. All three
        // registrations stay in place until onStop removes them.
        _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 400, 1, _accurateLocationListener);
        _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 1, _inaccurateLocationListener);
        _locationManager.addGpsStatusListener(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        Log.w("console", "ClientService.onDestroy()");
        _instance = null;
    }
    
    /**
     * Starts the service if needed and makes onStartCommand open a connection.
     */
    public static void connect(Activity activity) {
        Log.w("console", "ClientService.connect");
        Intent intent = new Intent(activity, ClientService.class);
        intent.setAction(SERVICE_ACTION_CONNECT);
        activity.startService(intent);    	
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action gives START_NOT_STICKY; any other action, including an
        // unknown one, gives START_STICKY unless stop actually stops the service.
        int result = START_NOT_STICKY;
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(SERVICE_ACTION_START)) {
                    Log.w("console", "ClientService.onStartCommand('" + SERVICE_ACTION_START + "')");
                } else if (action.equals(SERVICE_ACTION_CONNECT)) {
                    Log.w("console", "ClientService.onStartCommand('" + SERVICE_ACTION_CONNECT + "')");
                    // The address comes from the default SharedPreferences and falls back to
                    // CONNECTION_ADDRESS.
                    onConnect(PreferenceManager.getDefaultSharedPreferences(this).getString(CONNECTION_ADDRESS_SETTING, CONNECTION_ADDRESS));
                } else if (action.equals(SERVICE_ACTION_STOP)) {
                	// A stop request is refused while a connection is open; once the loop ends,
                	// connectThread calls onStop itself if no handler is left.
                	if (_connection != null) {
                		return START_STICKY;
                	}
                    onStop();
                    return START_NOT_STICKY;
                }
                result = START_STICKY;
            }
        }
        
        return result;
	}
        
    public void disconnect() {
        Log.w("console", "ClientService.disconnect()");
        // Cleared before the stop so that singleConnectCycle returns false instead of retrying.
        // With no open connection, only the flag changes.
        _reconnect = false;
        ServerConnection connection = _connection;
        if (connection != null) {
        	try {
				connection.sendTextCommand(CONNECTION_COMMAND_NOTIFY_DISCONNECT, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            connection.stop();
        }
    }
    
    /**
     * Removes the GPS status listener and both location listeners registered in onCreate, then
     * stops the service.
     */
    private void onStop() {
        _locationManager.removeGpsStatusListener(this);        
        _locationManager.removeUpdates(_accurateLocationListener);
        _locationManager.removeUpdates(_inaccurateLocationListener);
        stopSelf();
    }
    
    public String getStatus() {
    	return _status;
    }
    
    private void sendStatus(String text) {
        // Stored even when no handler is registered, so getStatus can return it later.
        _status = text;
        if (_handlers.isEmpty()) {
        	return;
        }
        
        Message message = new Message();
        Bundle bundle = new Bundle();
        message.setData(bundle);
        bundle.putString(MESSAGE_TYPE, MESSAGE_TYPE_STATUS_CHANGED);
        bundle.putString(MESSAGE_PARAMETER_TEXT, text);

        synchronized(_handlers) {
            for (ClientCallbackHandler handler : _handlers) {
                // Each handler gets its own copy from Message.obtain, because one Message instance
                // cannot sit in several queues at once.
                handler.sendMessage(Message.obtain(message));
            }
        }
    }
    
    /**
     * Makes one connection attempt and tells connectThread whether to make another. It returns
     * false after a user disconnect or once the last server activity is at least 5 minutes old.
     * Otherwise it shows the reconnecting state, waits 500 ms and returns _reconnect, which
     * disconnect may clear during the wait.
     */
    private boolean singleConnectCycle(String address) {
        Log.w("console", "ClientService.singleConnectCycle");
        
    	_connected = false;
        _connection = new ServerConnection();
        // Once run returns, the cycle treats the connection as finished: it stops it and clears
        // the field.
        _connection.run(address, this);
        
        if (_connection != null) {
        	_connection.stop();
        }
        
        _connection = null;

        if (!_reconnect) {
        	// After a user disconnect any error is dropped, so handlers get only onDisconnected.
        	_error = null;
        	return false;
        }
        
        // Example: with _lastConnectedTime 1000000 and now 1299999, the gap is 299999 ms and
        // another attempt follows; at 1300000 the 300000 ms limit is reached and the loop ends,
        // keeping _error for connectThread.
        if (System.currentTimeMillis() - _lastConnectedTime >= 5*60*1000) {
        	//timeout
            Log.w("console", "ClientService.onConnect: Connection timeout");
            return false;
        }

        // reconnecting
        Log.w("console", "ClientService.onConnect: trying to reconnect");
        // Clearing the error before a retry means only an error from the attempt that hits the
        // timeout reaches handlers.
        _error = null;
        
        _reconnecting = true;
        sendStatus("Connection lost, reconnecting...");
        updateNotification();
        
        try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        return _reconnect;
    }

    /**
     * Broadcasts the error text as an onError message; nothing is sent when no handler is
     * registered.
     */
    private void sendError(String text) {
    	Log.w("console", "ClientService.sendError");
        if (_handlers.isEmpty()) {
        	return;
        }
        
        Message message = new Message();
        Bundle bundle = new Bundle();
        message.setData(bundle);
        bundle.putString(MESSAGE_TYPE, MESSAGE_TYPE_ERROR);
        bundle.putString(MESSAGE_PARAMETER_TEXT, text);

        synchronized(_handlers) {
            for (ClientCallbackHandler handler : _handlers) {
                handler.sendMessage(Message.obtain(message));
            }
        }
    }

    /**
     * Broadcasts onDisconnected to every handler; connectThread calls it once each time its loop
     * ends.
     */
    private void sendDisconnected() {
    	Log.w("console", "ClientService.sendDisconnected");
        if (_handlers.isEmpty()) {
        	return;
        }
        
        Message message = new Message();
        Bundle bundle = new Bundle();
        message.setData(bundle);
        bundle.putString(MESSAGE_TYPE, MESSAGE_TYPE_DISCONNECTED);

        synchronized(_handlers) {
            for (ClientCallbackHandler handler : _handlers) {
                handler.sendMessage(Message.obtain(message));
            }
        }
    }
    
    /**
     * Runs on the thread started by onConnect and blocks until reconnecting stops. The service
     * stays in the foreground for the whole loop. Afterwards the session state is reset, any kept
     * error and the disconnection are reported, the notification is removed, and the service stops
     * when no handler is registered.
     */
    private void connectThread(String address) {
        Log.w("console", "ClientService.connectThread");
        startForeground(NOTIFICATION_ID, buildNotification());
        _connectedUserCount = 0;
        // Starting the window here gives the first connection the full 5 minutes before timing
        // out.
        _lastConnectedTime = System.currentTimeMillis();
        _reconnect = true;
        _error = null;
        while (singleConnectCycle(address)); 
        _connectedUserCount = 0;
        _status = null;
        // Clearing the session id here makes isConnected false and makes the next connection start
        // a new session.
        _sessionId = null;
        if (_error != null) {
        	sendError(_error);
        }
        sendDisconnected();
        stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        // With a handler still registered, the service keeps running, and later a removeHandler or
        // a stop intent ends it.
        if (_handlers.isEmpty()) {
        	onStop();
        }
    }
    
    private void onConnect(final String address) {
        Log.w("console", String.format("ClientService.onConnect('%s')", address));
        sendStatus("Connecting...");
		// connectThread blocks, so it runs on its own thread, and any exception it throws is
		// logged rather than left uncaught.
		new Thread() {
        	@Override
        	public void run() {
            	try {
            		connectThread(address);
            	} catch (Exception e) {
            		e.printStackTrace();
            		Log.w("console", "ClientService.onConnect thread exception: " + e.getMessage());
            	}
        	}        		
        }.start();
    }
    
    /**
     * Title priority is reconnecting, then connecting (no session yet or not connected), then
     * connected. Example: 2 users, _connected true, a session id set and not reconnecting gives
     * the active icon, the connected title and the users text formatted with 2.
     */
    private Notification buildNotification() {
        Intent intent = new Intent(this, ActiveActivity.class);
        // Tapping the notification opens ActiveActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Notification.Builder builder = new Notification.Builder(this);
        if (_connectedUserCount > 0 && !_reconnecting){
        	builder.setSmallIcon(R.drawable.ic_active);
        } else {
        	builder.setSmallIcon(R.drawable.ic_launcher);
        }
        final String locationTitle = getString(R.string.app_name) + " : ";
        builder.setContentIntent(pendingIntent);
        if (_reconnecting){
            builder.setContentTitle(locationTitle + getString(R.string.status_reconnecting));
        } else  if (_sessionId == null || !_connected) {
            builder.setContentTitle(locationTitle + getString(R.string.status_connecting));
        } else {
            builder.setContentTitle(locationTitle + getString(R.string.status_connected));
        }
        builder.setAutoCancel(false);
        if (_connectedUserCount == 0 ||  _reconnecting){
            builder.setContentText(getString(R.string.no_connected_users));
        } else {
        	builder.setContentText(String.format(getString(R.string.connected_users_format), _connectedUserCount));
        }
        return builder.build();
    }
    
    /**
     * Uses the same id as startForeground, so it replaces the foreground notification in place.
     */
    private void updateNotification() {
        Log.w("console", "ClientService.updateNotification()");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = buildNotification();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
    
    /**
     * Null until the first fix arrives, either from onCreate or from a listener.
     */
    public LocationInfo getLocation() {
        return _location;
    }

    /*** Static methods ***/

    private static void startService(Activity activity) {
        Log.w("console", "ClientService.startService");
        Intent intent = new Intent(activity, ClientService.class);
        intent.setAction(SERVICE_ACTION_START);
        activity.startService(intent);
    }

    /**
     * The stop goes through startService as an intent so that onStartCommand can refuse it while a
     * connection is open.
     */
    private static void stopService(Activity activity) {
        Log.w("console", "ClientService.stopService");
        Intent intent = new Intent(activity, ClientService.class);
        intent.setAction(SERVICE_ACTION_STOP);
        activity.startService(intent);
    }

    /**
     * The first registration starts the service. Refreshing the timestamp makes any pending
     * delayed stop from removeHandler skip, because its snapshot no longer matches.
     */
    public static void addHandler(ClientServiceCallback callback, Activity activity) {
    	Log.w("console", "ClientService.addHandler");
        _lastHandlerActivity = System.currentTimeMillis();

    	boolean isEmpty;    	
        synchronized (_handlers) {
        	isEmpty = _handlers.isEmpty();
        	// A Handler built with no arguments binds to the calling thread's Looper, so callbacks
        	// run on the thread that called addHandler.
        	ClientCallbackHandler handler = new ClientCallbackHandler(callback);
            _handlers.add(handler);
		}
        if (isEmpty) {
        	Log.w("console", "ClientService.addHandler: scheduled the service start");
        	startService(activity);
        }
    }

    /**
     * Removes every entry whose callback is the given one, so duplicate registrations all go.
     * Entries whose callback has been collected match only a null argument.
     */
    public static void removeHandler(ClientServiceCallback callback, final Activity activity) {
    	boolean isEmpty;
    	long lastUpdate;
        synchronized (_handlers) {
        	if (_handlers.isEmpty()) {
        		return;
        	}
        	Iterator<ClientCallbackHandler> iterator = _handlers.iterator();
        	while (iterator.hasNext()) {
        		ClientCallbackHandler handler = iterator.next();
				if (handler.getCallback() == callback) {
		        	Log.w("console", "ClientService.removeHandler: handler removed");
					iterator.remove();
					_lastHandlerActivity = System.currentTimeMillis();
				}
			}
        	isEmpty = _handlers.isEmpty();
        	lastUpdate = _lastHandlerActivity;
		}
        // Example: removal at t and a new addHandler at t+1 s change _lastHandlerActivity, so the
        // task at t+5 s finds a mismatch and the service keeps running.
        if (isEmpty) {
        	Log.w("console", "ClientService.removeHandler: scheduled the service stop");
        	_scheduler.schedule(new Runnable() {
				@Override
				public void run() {
					// stop only if no handler was added or removed in the meantime
					if (lastUpdate == _lastHandlerActivity) {
			        	Log.w("console", "ClientService.removeHandler: stopping the service");
						stopService(activity);
					}
				}
        	}, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * Holds the callback through a WeakReference, so a registration alone does not keep it
     * reachable; messages for a collected callback are dropped.
     */
    static class ClientCallbackHandler extends Handler {
        
        private WeakReference<ClientServiceCallback> _callback;
        
        public ClientServiceCallback getCallback() {
			return  _callback.get();
		}

		public ClientCallbackHandler(ClientServiceCallback callback) {
            _callback = new WeakReference<ClientServiceCallback>(callback);
        }

        @Override
        public void handleMessage(Message msg) {
            ClientServiceCallback callback = _callback.get();
            if (callback != null) {
                Bundle data = msg.getData();
                String type = data.getString(MESSAGE_TYPE);
                if (type.equals(MESSAGE_TYPE_LOCATION_CHANGED)) {
                	Log.w("console", "ClientCallbackHandler.onLocationChanged");
                	// Rebuilds the location from the four doubles placed by onLocationChanged,
                	// passed in the constructor's longitude-first order.
                	LocationInfo locationInfo = new LocationInfo(
                			data.getDouble(MESSAGE_PARAMETER_LONGITUDE),
                			data.getDouble(MESSAGE_PARAMETER_LATITUDE),
                			data.getDouble(MESSAGE_PARAMETER_SPEED),
                			data.getDouble(MESSAGE_PARAMETER_ACCURACY));
                    callback.onLocationChanged(locationInfo);
                } else if (type.equals(MESSAGE_TYPE_GPS_STATUS_CHANGED)) {
                    callback.onGpsStatusChanged(data.getInt(MESSAGE_PARAMETER_SATELLITE_COUNT));
                } else if (type.equals(MESSAGE_TYPE_ERROR)) {
                	Log.w("console", "ClientCallbackHandler.onError");
                	callback.onError(data.getString(MESSAGE_PARAMETER_TEXT));
                } else if (type.equals(MESSAGE_TYPE_CONNECTED)) {
                	Log.w("console", "ClientCallbackHandler.onConnected");
                	callback.onConnected();
                } else if (type.equals(MESSAGE_TYPE_DISCONNECTED)) {
                	Log.w("console", "ClientCallbackHandler.onDisconnected");
                	callback.onDisconnected();
                } else if (type.equals(MESSAGE_TYPE_STATUS_CHANGED)) {
                	Log.w("console", "ClientCallbackHandler.onStatusChanged");
                	callback.onStatus(data.getString(MESSAGE_PARAMETER_TEXT));
                }
            }
        }
    }

	@Override
	public void onGpsStatusChanged(int event) {
        // Skips the GPS status query entirely when no one would receive the count.
        if (_handlers.isEmpty()) {
        	return;
        }
        
        GpsStatus gpsStatus = _locationManager.getGpsStatus(null);
        Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
        int satelliteCount = 0;
        // Counts every satellite the status lists, with no check on whether it is used in a fix.
        Iterator<GpsSatellite> iterator = satellites.iterator();
        while(iterator.hasNext()) {
            iterator.next();
            satelliteCount++;
        }
        
        Message message = new Message();
        Bundle bundle = new Bundle();
        message.setData(bundle);
        bundle.putString(MESSAGE_TYPE, MESSAGE_TYPE_GPS_STATUS_CHANGED);
        bundle.putInt(MESSAGE_PARAMETER_SATELLITE_COUNT, satelliteCount);

        synchronized(_handlers) {
            for (ClientCallbackHandler handler : _handlers) {
                handler.sendMessage(Message.obtain(message));
            }
        }		
	}
	
    private void onLocationChanged(Location location, boolean isAccurate) {
        Log.w("console", "ClientService.onLocationChanged()");

        // an inaccurate fix is ignored shortly after an accurate one
        if (!isAccurate) {
        	// Example: a GPS fix at 10000 ms and a network fix at 12000 ms give 2000 < 3000, so
        	// the network fix is dropped; one at 13500 ms replaces the stored fix. With no stored
        	// fix, a network fix is always accepted.
        	if (_location != null && System.currentTimeMillis() - _lastAccurateLocation < 3000) {
        		return;
        	}
        } else {
        	_lastAccurateLocation = System.currentTimeMillis();
        }

        _location = new LocationInfo(location);
        _isAccurateLocation = isAccurate;

        // Read once into a local because the connect thread can null _connection between the check
        // and the send.
        ServerConnection connection = _connection; 
        if (connection != null && _sessionId != null) {
            JSONObject obj = new JSONObject();
            try {
	            obj.put(MESSAGE_PARAMETER_LATITUDE, _location.getLatitude());
	            obj.put(MESSAGE_PARAMETER_LONGITUDE, _location.getLongitude());
	            obj.put(MESSAGE_PARAMETER_SPEED, _location.getSpeed());
	            obj.put(MESSAGE_PARAMETER_ACCURACY, _location.getAccuracy());
			} catch (JSONException e) {
	            Log.w("console", "Cannot set location JSON object, error " + e.getMessage());
				e.printStackTrace();
			}
            
            try {
				connection.sendTextCommand("Location", obj);
			} catch (JSONException e) {
	            Log.w("console", "Cannot send location command, error " + e.getMessage());
				e.printStackTrace();
				connection.stop();
			}
        }
        
        if (_handlers.isEmpty()) {
        	return;
        }
        
        Message message = new Message();
        Bundle bundle = new Bundle();
        message.setData(bundle);
        bundle.putString(MESSAGE_TYPE, MESSAGE_TYPE_LOCATION_CHANGED);
        // Handlers get the raw Location values, which match the ones just stored in _location.
        bundle.putDouble(MESSAGE_PARAMETER_LONGITUDE, location.getLongitude());
        bundle.putDouble(MESSAGE_PARAMETER_LATITUDE, location.getLatitude());
        bundle.putDouble(MESSAGE_PARAMETER_SPEED, location.getSpeed());
        bundle.putDouble(MESSAGE_PARAMETER_ACCURACY, location.getAccuracy());

        synchronized(_handlers) {
            for (ClientCallbackHandler handler : _handlers) {
                handler.sendMessage(Message.obtain(message));
            }
        }
    }
    
    @Override
	public void onCommand(String methodName, String parameters) {
    	// Any incoming command counts as server activity and restarts the 5-minute reconnect
    	// window.
    	_lastConnectedTime = System.currentTimeMillis();

    	Log.w("console", String.format("ClientService.onCommand('%s', '%s')",
    			methodName, parameters == null ? "(null)" : parameters));
        JSONObject parametersObject = null;
        
        // Null or empty parameters become a null object. Any exception, whether from parsing or
        // from a missing field in the private overload, is logged and the command is dropped.
        try {
			if (parameters != null && parameters.length() > 0) {
				parametersObject = new JSONObject(parameters);
			}

            onCommand(methodName, parametersObject);
		} catch (Exception e) {
			Log.w("console", "ClientService.onCommand: Cannot parse JSON parameters, " + e.getMessage());
			e.printStackTrace();
		}
	}

    /**
     * Method names arrive lowercased from ServerConnection. sessionid needs id, link, key and
     * clients, clientcount needs count, and other names are ignored. Without a parameters object,
     * these two throw, and the caller catches the exception.
     */
    private void onCommand(String methodName, JSONObject parameters) throws JSONException {
        if (methodName.equals("sessionid")) {
        	onSessionId(parameters.getString("id"), parameters.getString("link"), parameters.getString("key"), parameters.getInt("clients"));
        } else if (methodName.equals("clientcount")) {
        	_connectedUserCount = parameters.getInt("count");
        	sendStatus(String.format(getString(R.string.status_connected_format), _connectedUserCount));
        	updateNotification();
        }
    }
    
    /**
     * Marks the session as established, so the notification shows connected and the handlers are
     * told. The notification is updated before the status and onConnected messages go out.
     */
    private void onSessionId(String id, String link, String key, int clients) {
    	
		_sessionId = id;
		_sessionUrl = link;
		_sessionKey = key;
		_connectedUserCount = clients;
		_reconnecting = false;
		_connected = true;
		
    	Log.w("console", String.format("ClientService.onSessionId: id('%s'), link('%s'), key('%s')", id, link, key));
    	
        updateNotification();

        sendStatus(String.format(getString(R.string.status_connected_format), _connectedUserCount));
		
        if (_handlers.isEmpty()) {
        	return;
        }
        
        Message message = new Message();
        Bundle bundle = new Bundle();
        message.setData(bundle);
        bundle.putString(MESSAGE_TYPE, MESSAGE_TYPE_CONNECTED);

        synchronized(_handlers) {
            for (ClientCallbackHandler handler : _handlers) {
                handler.sendMessage(Message.obtain(message));
            }
        }
    }

    @Override
	public void onError(String text) {
        Log.w("console", String.format("ClientService.onError('%s')", text));
        // Only stored here. It reaches handlers only when the loop ends by timeout, because a
        // retry or a user disconnect clears it first.
        _error = text;
	}

	/**
	 * Stays true while reconnecting, because the session id is cleared only when connectThread
	 * ends.
	 */
	public boolean isConnected() {
		return _sessionId != null;
	}

	public String getSessionUrl() {
		return _sessionUrl;
	}

	@Override
	public void onStateChanged(int state) {
    	Log.w("console", String.format("ClientService.onStateChanged(%d)", state));
    	
		// Other states are only logged. On CONNECTED, InitializeMobile carries the current
		// position if one exists, plus the stored session id and key when an earlier connection in
		// the same loop received them.
		if (state == WebSocket.ConnectionState.CONNECTED) {
        	_lastConnectedTime = System.currentTimeMillis();

            JSONObject obj = new JSONObject();
            try {
	            // before the first fix the server gets no position
	            if (_location != null) {
	            	obj.put(MESSAGE_PARAMETER_LATITUDE, _location.getLatitude());
	            	obj.put(MESSAGE_PARAMETER_LONGITUDE, _location.getLongitude());
	            	obj.put(MESSAGE_PARAMETER_SPEED, _location.getSpeed());
	            	obj.put(MESSAGE_PARAMETER_ACCURACY, _location.getAccuracy());
	            }
	            if (_sessionId != null) {
	            	obj.put("sessionId", _sessionId);
	            	obj.put("sessionKey", _sessionKey);
	            }
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
            try {
				_connection.sendTextCommand("InitializeMobile", obj);
			} catch (JSONException e) {
				e.printStackTrace();
				_connection.stop();
			}
		}
	}
}
