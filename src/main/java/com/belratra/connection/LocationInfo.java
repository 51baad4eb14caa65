/*
 * Holds a position's longitude, latitude, speed and accuracy as doubles. It is either copied from
 * an Android Location or rebuilt from a message Bundle. Location reports speed and accuracy as
 * floats, which are widened here.
 */
package com.belratra.connection;

import android.location.Location;

public class LocationInfo {
    private double _longitude;
	private double _latitude;
    private double _speed;
    private double _accuracy;
    
    /**
     * Arguments come longitude first, then latitude, speed and accuracy; ClientCallbackHandler
     * passes them in this order.
     */
    public LocationInfo(double longitude, double latitude, double speed, double accuracy) {
		_longitude = longitude;
		_latitude = latitude;
		_speed = speed;
		_accuracy = accuracy;
	}
    
	public LocationInfo(Location location) {
        _longitude = location.getLongitude();
        _latitude = location.getLatitude();
        _speed = location.getSpeed();
        _accuracy = location.getAccuracy();
	}
	
	public double getLongitude() {
		return _longitude;
	}
	public void setLongitude(double longitude) {
		_longitude = longitude;
	}
	public double getLatitude() {
		return _latitude;
	}
	public void setLatitude(double latitude) {
		_latitude = latitude;
	}
	public double getSpeed() {
		return _speed;
	}
	public void setSpeed(double speed) {
		_speed = speed;
	}
	public double getAccuracy() {
		return _accuracy;
	}
	public void setAccuracy(double accuracy) {
		_accuracy = accuracy;
	}
    
}
